/*
 * Holds the LiveData that the sign-up and sign-in screens observe and launches every request in
 * viewModelScope, so running work is cancelled when the view model is cleared. Most flows are
 * delegated to one-shot Coroutine helper classes, which receive this view model and post into its
 * public fields. Password login, code login, registration, password reset, password update and
 * WeChat login all post to loginResult, so a later post replaces whatever an earlier flow left
 * there. Sending verification codes, WeChat login and reset-code checking are written inline here.
 */
package cn.taldetix.pegasusinvest.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.taldetix.pegasusinvest.data.model.ContactUsResponse
import cn.taldetix.pegasusinvest.data.model.StaticAddress
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean
import app.common.AppHelper
import app.network.api.ApiHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SignUpSignInViewModel(val apiHelper: ApiHelper) : ViewModel() {

    /**
     * It is mutable and public because the helper classes post into it; screens can observe
     * loginResultLive, which exposes the same object as read-only LiveData.
     */
    val loginResult = MutableLiveData<Resource<String>>()
    val loginResultLive: LiveData<Resource<String>>
        get() = loginResult

    val updatePwdResultLive = MutableLiveData<Resource<Any>>()

    /**
     * On success the ResultBean code separates an email send (888) from an SMS send (777), along
     * with the server message.
     */
    val verifyCodeResult = MutableLiveData<Resource<ResultBean>>()

    /**
     * Kept so that a new request can cancel one still in flight; otherwise a stale response could
     * overwrite the newer state.
     */
    private var verifyCodeJob: Job? = null

    fun getVerifyCode(mobile: String, requestType: Int, isEmailAddress: Boolean = false) {
        // Cancelling before relaunching means two quick calls leave only the second request
        // running.
        verifyCodeJob?.cancel()
        verifyCodeJob = viewModelScope.launch {
            verifyCodeResult.postValue(Resource.loading(null))
            try {
                // The mobile parameter carries an email address when isEmailAddress is true.
                val data = if (isEmailAddress) {
                    apiHelper.sendEmailCode(mobile, requestType)
                } else {
                    apiHelper.sendSmsCode(mobile, requestType)
                }
                if (data.code != 0) {
                    verifyCodeResult.postValue(Resource.error(data.code, data.message))
                } else {
                    verifyCodeResult.postValue(
                        Resource.success(
                            0,
                            ResultBean(if (isEmailAddress) 888 else 777, data.message, null)
                        )
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                verifyCodeResult.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    fun wechatLogin(
        openId: String,
        nickName: String,
        headImg: String,
        mobile: String,
        device: String
    ) {
        viewModelScope.launch {
            loginResult.postValue(Resource.loading(null))
            try {
                val data =
                    apiHelper.thirdPartyLogin(
                        openId,
                        nickName,
                        headImg,
                        mobile,
                        device,
                        AppHelper.instance.getDeviceInfo()
                    )
                // Code 0 stores a String result as the token; every nonzero code is posted with
                // the server message, and 402 is the only one whose code is rewritten, becoming
                // 777.
                when (data.code) {
                    0 -> {
                        if (data.result is String) {
                            AppHelper.token = data.result
                            AppHelper.loggedIn = true
                        }
                        loginResult.postValue(Resource.success(0, data.message))
                    }
                    111, 222, 333, 666 -> {
                        loginResult.postValue(Resource.error(data.code, data.message))
                    }
                    402 -> {
                        loginResult.postValue(
                            Resource.error(
                                777,
                                data.message
                            )
                        )
                    }
                    else -> {
                        loginResult.postValue(Resource.error(data.code, data.message))
                    }
                }
            } catch (e: Exception) {
                loginResult.postValue(Resource.error(message = e.toString()))
            }
        }

    }


    /**
     * Shared by the registration code check and the reset code check; on success it carries only
     * the server message.
     */
    val registerResult = MutableLiveData<Resource<String>>()

    /**
     * isEmailAddress is passed to the API along with the address, which may be a mobile number or
     * an email.
     */
    fun checkResetPwdCode(mobile: String, code: String, isEmailAddress: Boolean) {
        viewModelScope.launch {
            registerResult.postValue(Resource.loading(null))
            try {
                val data =
                    apiHelper.checkResetPwdCode(mobile, code, isEmailAddress)
                if (data.code != 0) {
                    registerResult.postValue(Resource.error(data.code, data.message))
                } else {
                    registerResult.postValue(Resource.success(0, data.message))
                }
            } catch (e: Exception) {
                registerResult.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    val contactUsResult: MutableLiveData<Resource<ContactUsResponse>> = MutableLiveData()

    /**
     * Filled by QueryStaticAddressCoroutine, either from the ServerManager cache or from the API.
     */
    val staticAddressResult: MutableLiveData<Resource<StaticAddress>> = MutableLiveData()

    /**
     * Each launcher below builds a one-shot helper with this view model and runs it in
     * viewModelScope. These jobs are not tracked, so repeated calls run at the same time and post
     * to the same LiveData in whatever order they finish.
     */
    fun login(mobile: String, isPwdInMD5: Boolean, pwd: String, device: String, openId: String, wxNickName: String, wxHeadImg: String) {
        viewModelScope.launch { LoginCoroutine(this@SignUpSignInViewModel, mobile, isPwdInMD5, pwd, device, openId, wxNickName, wxHeadImg).run() }
    }

    fun codeLogin(mobile: String, code: String, device: String) {
        viewModelScope.launch { CodeLoginCoroutine(this@SignUpSignInViewModel, mobile, code, device).run() }
    }

    /**
     * Starts the WeChat flow; after the profile is fetched, it calls back into wechatLogin.
     */
    fun getWxLoginInfo(code: String, mobile: String, device: String) {
        viewModelScope.launch { GetWxLoginInfoCoroutine(this@SignUpSignInViewModel, code, mobile, device).run() }
    }

    fun queryStaticAddress() {
        viewModelScope.launch { QueryStaticAddressCoroutine(this@SignUpSignInViewModel).run() }
    }

    fun checkRegisterCode(mobile: String, code: String) {
        viewModelScope.launch { CheckRegisterCodeCoroutine(this@SignUpSignInViewModel, mobile, code).run() }
    }

    fun queryCustomerServiceInfo() {
        viewModelScope.launch { QueryCustomerServiceInfoCoroutine(this@SignUpSignInViewModel).run() }
    }

    fun submitRegister(mobile: String, code: String, device: String, pwd: String, deviceName: String, openId: String, wxNickName: String, wxHeadImg: String) {
        viewModelScope.launch { SubmitRegisterCoroutine(this@SignUpSignInViewModel, mobile, code, device, pwd, deviceName, openId, wxNickName, wxHeadImg).run() }
    }

    fun submitResetPwd(mobileOrEmail: String, code: String, pwd: String, device: String, isEmail: Boolean) {
        // The helper's parameter order differs from this method's: pwd and isEmail come before the
        // address and code.
        viewModelScope.launch { SubmitResetPwdCoroutine(this@SignUpSignInViewModel, pwd, isEmail, mobileOrEmail, code, device).run() }
    }

    fun updatePwd(oldPwd: String, pwd: String) {
        viewModelScope.launch { UpdatePwdCoroutine(this@SignUpSignInViewModel, oldPwd, pwd).run() }
    }

}
