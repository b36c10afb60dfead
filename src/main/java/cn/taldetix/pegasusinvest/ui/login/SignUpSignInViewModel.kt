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
import app.network.api.JsonApiService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SignUpSignInViewModel(val apiHelper: JsonApiService) : ViewModel() {

    val loginResult = MutableLiveData<Resource<String>>()
    val loginResultLive: LiveData<Resource<String>>
        get() = loginResult

    val updatePwdResultLive = MutableLiveData<Resource<Any>>()

    val verifyCodeResult = MutableLiveData<Resource<ResultBean>>()

    private var verifyCodeJob: Job? = null

    fun getVerifyCode(mobile: String, requestType: Int, isEmailAddress: Boolean = false) {
        verifyCodeJob?.cancel()
        verifyCodeJob = viewModelScope.launch {
            verifyCodeResult.postValue(Resource.loading(null))
            try {
                val data = if (isEmailAddress) {
                    apiHelper.getRecordsByPage(mobile, requestType)
                } else {
                    apiHelper.getPageByType(mobile, requestType)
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
                    apiHelper.wechatLogin(
                        openId,
                        nickName,
                        headImg,
                        mobile,
                        device,
                        AppHelper.instance.getDeviceInfo()
                    )
                when (data.code) {
                    0 -> {
                        if (data.result is String) {
                            AppHelper.instance.setToken((data.result as String))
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


    val registerResult = MutableLiveData<Resource<String>>()

    fun checkResetPwdCode(mobile: String, code: String, isEmailAddress: Boolean) {
        viewModelScope.launch {
            registerResult.postValue(Resource.loading(null))
            try {
                val data =
                    apiHelper.verifyResetPwdCode(mobile, code, isEmailAddress)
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

    val staticAddressResult: MutableLiveData<Resource<StaticAddress>> = MutableLiveData()

}
