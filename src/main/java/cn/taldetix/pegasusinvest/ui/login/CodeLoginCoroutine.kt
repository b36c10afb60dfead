/*
 * Logs in with a mobile number and verification code, posting loading and then success or error on
 * loginResult. On success it stores the returned token in AppHelper and marks the app as logged
 * in.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.util.Resource
import app.common.AppHelper

class CodeLoginCoroutine(
    private val viewModel: SignUpSignInViewModel,
    private val mobile: String,
    private val code: String,
    private val device: String
) {

    suspend fun run() {
        viewModel.loginResult.postValue(Resource.loading(null))
        try {
            val data =
                viewModel.apiHelper.codeLogin(mobile, code, device, AppHelper.instance.getDeviceInfo())
            if (data.code != 0) {
                viewModel.loginResult.postValue(Resource.error(data.code, data.message))
            } else {
                // Only a String result is taken as the token; if the result is anything else,
                // success is still posted but the token and loggedIn flag are left as they were.
                if (data.result is String) {
                    AppHelper.token = data.result
                    AppHelper.loggedIn = true
                }
                viewModel.loginResult.postValue(Resource.success(0, data.message))
            }
        } catch (e: Exception) {
            viewModel.loginResult.postValue(Resource.error(message = e.toString()))
        }
    }

}
