/*
 * Submits an authorization request: the ids of the uploaded files, together with idNumber, name
 * and authType, go to auth. The outcome is posted on the shared resultData and ends in ResultBean
 * code 1212 on success.
 */
package cn.taldetix.pegasusinvest.ui.user

import cn.taldetix.pegasusinvest.data.model.UploadResponse
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean

class SubmitAuthorizeTask(
    private val viewModel: UserViewModel,
    private val list: MutableList<UploadResponse>,
    private val idNumber: String,
    private val name: String,
    private val authType: String
) {

    suspend fun execute() {
        viewModel.resultData.postValue(Resource.loading(null))
        try {
            val fileIds = mutableListOf<String>()
            // Ids are sent in list order, and an empty list sends an empty array.
            for (resp in list) {
                fileIds.add(resp.id)
            }
            val bean = viewModel.apiHelper.auth(
                fileIds.toTypedArray(),
                idNumber, name, authType
            )
            // A nonzero code posts that code and message, and an exception posts code 0 with the
            // exception text.
            if (bean.code != 0) {
                viewModel.resultData.postValue(Resource.error(bean.code, bean.message))
                return
            }
            viewModel.resultData.postValue(
                Resource.success(
                    0,
                    ResultBean(1212, "", null)
                )
            )
        } catch (e: Exception) {
            viewModel.resultData.postValue(Resource.error(0, e.toString()))
        }
    }
}
