/*
 * Verifies a registration code with the server and reports the outcome on the view model's
 * registerResult. It posts loading first, then success or error, and any exception becomes an
 * error carrying its toString text.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.util.Resource

class CheckRegisterCodeCoroutine(
    private val viewModel: SignUpSignInViewModel,
    private val mobile: String,
    private val code: String
) {

    suspend fun run() {
        viewModel.registerResult.postValue(Resource.loading(null))
        try {
            val data = viewModel.apiHelper.checkRegisterCode(mobile, code)
            // A nonzero code counts as failure and is passed on with the server message.
            if (data.code != 0) {
                viewModel.registerResult.postValue(Resource.error(data.code, data.message))
            } else {
                viewModel.registerResult.postValue(Resource.success(0, data.message))
            }
        } catch (e: Exception) {
            viewModel.registerResult.postValue(Resource.error(message = e.toString()))
        }
    }

}
