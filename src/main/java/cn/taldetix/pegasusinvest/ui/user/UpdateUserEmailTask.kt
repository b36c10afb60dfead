package cn.taldetix.pegasusinvest.ui.user

import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean

class UpdateUserEmailTask(
    private val viewModel: UserViewModel,
    private val email: String,
    private val code: String
) {

    /**
     * Sends email and code through updateEmail. Success posts ResultBean 1313 on the shared
     * resultData, distinct from the other tasks that use it.
     */
    suspend fun execute() {
        viewModel.resultData.postValue(Resource.loading(null))
        try {
            val bean = viewModel.apiHelper.updateEmail(email, code)
            if (bean.code != 0) {
                viewModel.resultData.postValue(Resource.error(bean.code, bean.message))
                return
            }
            viewModel.resultData.postValue(
                Resource.success(
                    0,
                    ResultBean(1313, "", null)
                )
            )
        } catch (e: Exception) {
            viewModel.resultData.postValue(Resource.error(0, e.toString()))
        }
    }
}
