/*
 * Performs a password login and posts loading, then success or error, on loginResult. The WeChat
 * openid, nickname and avatar are sent along with the credentials and device details. A String
 * result on success becomes the stored token and sets the logged-in flag.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.util.Resource
import app.common.AppHelper
import app.common.md5

class LoginCoroutine(
    private val viewModel: SignUpSignInViewModel,
    private val mobile: String,
    private val isPwdInMD5: Boolean,
    private val pwd: String,
    private val device: String,
    private val openId: String,
    private val wxNickName: String,
    private val wxHeadImg: String
) {

    suspend fun run() {
        viewModel.loginResult.postValue(Resource.loading(null))
        try {
            // The password is hashed with md5 unless the caller marks it as already hashed, so the
            // API always receives the hashed form; a value that is already a hash is sent
            // unchanged rather than hashed twice.
            val data = viewModel.apiHelper.login(
                mobile,
                if (isPwdInMD5) pwd else md5(pwd),
                device,
                AppHelper.instance.getDeviceInfo(),
                openId,
                wxNickName,
                wxHeadImg
            )
            if (data.code != 0) {
                viewModel.loginResult.postValue(Resource.error(data.code, data.message))
            } else {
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
