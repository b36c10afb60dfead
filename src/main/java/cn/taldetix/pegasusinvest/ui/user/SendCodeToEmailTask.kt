/*
 * Requests a verification code for the given email and reports on the shared resultData: loading
 * first, then a success wrapping ResultBean code 1414, or an error with the response code and
 * message, or with the exception text.
 */
package cn.taldetix.pegasusinvest.ui.user

import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean

class SendCodeToEmailTask(private val viewModel: UserViewModel, private val email: String) {

    suspend fun execute() {
        viewModel.resultData.postValue(Resource.loading(null))
        try {
            // The second argument is fixed at 4 for every call from this task.
            val bean = viewModel.apiHelper.sendEmailCode(email, 4)
            if (bean.code != 0) {
                viewModel.resultData.postValue(Resource.error(bean.code, bean.message))
                return
            }
            viewModel.resultData.postValue(
                Resource.success(
                    0,
                    ResultBean(1414, "", null)
                )
            )
        } catch (e: Exception) {
            viewModel.resultData.postValue(Resource.error(0, e.toString()))
        }
    }
}
