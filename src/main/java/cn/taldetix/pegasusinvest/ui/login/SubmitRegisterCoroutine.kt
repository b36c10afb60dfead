/*
 * Registers a new account with the verification code, md5-hashed password, device details and
 * WeChat fields, posting loading and then success or error on loginResult. Unlike the login
 * helpers it stores no token, so a successful registration leaves the logged-in state unchanged.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.util.Resource
import app.common.md5

class SubmitRegisterCoroutine(
    private val viewModel: SignUpSignInViewModel,
    private val mobile: String,
    private val code: String,
    private val device: String,
    private val pwd: String,
    private val deviceName: String,
    private val openId: String,
    private val wxNickName: String,
    private val wxHeadImg: String
) {

    suspend fun run() {
        viewModel.loginResult.postValue(Resource.loading(null))
        try {
            // The caller passes the plain password, and it is hashed here before sending.
            val data = viewModel.apiHelper.register(
                mobile,
                code,
                device,
                md5(pwd),
                deviceName,
                openId,
                wxNickName,
                wxHeadImg
            )
            if (data.code != 0) {
                viewModel.loginResult.postValue(Resource.error(data.code, data.message))
            } else {
                viewModel.loginResult.postValue(Resource.success(0, data.message))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.loginResult.postValue(Resource.error(message = e.toString()))
        }
    }

}
