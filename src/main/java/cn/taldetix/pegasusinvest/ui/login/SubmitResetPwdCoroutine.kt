/*
 * Resets a password with a verification code, using the email endpoint or the mobile endpoint.
 * After a mobile reset it logs in right away with the new password hash and stores the returned
 * token. After an email reset it only posts success. Every state goes to loginResult, starting
 * with loading.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.util.Resource
import app.common.AppHelper
import app.common.md5

class SubmitResetPwdCoroutine(
    private val viewModel: SignUpSignInViewModel,
    private val pwd: String,
    private val isEmail: Boolean,
    private val mobileOrEmail: String,
    private val code: String,
    private val device: String
) {

    suspend fun run() {
        viewModel.loginResult.postValue(Resource.loading(null))
        try {
            val pwdMd5 = md5(pwd)
            // Both branches send the md5 of the new password, the same value held in pwdMd5 for
            // the follow-up login.
            val data = if (isEmail) {
                viewModel.apiHelper.resetPwdByEmail(
                    mobileOrEmail,
                    code,
                    md5(pwd)
                )
            } else {
                viewModel.apiHelper.resetPwd(
                    mobileOrEmail,
                    code,
                    md5(pwd)
                )
            }

            if (data.code != 0) {
                viewModel.loginResult.postValue(Resource.error(data.code, data.message))
            } else {
                // An email reset stops here without logging in, so the token and loggedIn flag are
                // left as they were.
                if (isEmail) {
                    viewModel.loginResult.postValue(Resource.success(0, data.message))
                } else {
                    //登录
                    val data2 = viewModel.apiHelper.login(
                        mobileOrEmail,
                        pwdMd5,
                        device,
                        AppHelper.instance.getDeviceInfo(),
                        "",
                        "",
                        ""
                    )
                    // If the reset succeeded but the follow-up login fails, an error is posted
                    // with the login's code and message.
                    if (data2.code != 0) {
                        viewModel.loginResult.postValue(Resource.error(data2.code, data2.message))
                    } else {
                        if (data2.result is String) {
                            AppHelper.token = data2.result
                            AppHelper.loggedIn = true
                        }
                        // The success message posted is the reset response's, not the login's.
                        viewModel.loginResult.postValue(Resource.success(0, data.message))
                    }
                }
            }
        } catch (e: Exception) {
            viewModel.loginResult.postValue(Resource.error(message = e.toString()))
        }
    }

}
