/*
 * Changes the current account's password by sending md5 hashes of the old and new passwords. It
 * posts loading and then success or error on loginResult, with the server message as the success
 * payload.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.util.Resource
import app.common.md5

class UpdatePwdCoroutine(
    private val viewModel: SignUpSignInViewModel,
    private val oldPwd: String,
    private val pwd: String
) {

    suspend fun run() {
        viewModel.loginResult.postValue(Resource.loading(null))
        try {
            val data =
                viewModel.apiHelper.updatePwd(
                    md5(oldPwd),
                    md5(pwd)
                )
            // Any nonzero code is posted as an error along with the server's message.
            if (data.code != 0) {
                viewModel.loginResult.postValue(Resource.error(data.code, data.message))
            } else {
                viewModel.loginResult.postValue(Resource.success(0, data.message))
            }
        } catch (e: Exception) {
            viewModel.loginResult.postValue(Resource.error(message = e.toString()))
        }
    }

}
