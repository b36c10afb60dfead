/*
 * Loads customer-service contact info and posts it on contactUsResult: loading first, then a
 * ContactUsResponse with code 0, or an error carrying the response code and message, or code 0
 * with the exception text.
 */
package cn.taldetix.pegasusinvest.ui.user

import app.common.JsonUtils
import cn.taldetix.pegasusinvest.data.model.ContactUsResponse
import cn.taldetix.pegasusinvest.data.util.Resource
import com.google.gson.Gson

class QueryCustomerServiceInfoTask(private val viewModel: UserViewModel) {

    suspend fun execute() {
        viewModel.contactUsResult.postValue(Resource.loading(null))
        try {
            val bean = viewModel.apiHelper.getCustomerServiceInfo()
            if (bean.code != 0) {
                viewModel.contactUsResult.postValue(Resource.error(bean.code, bean.message))
                return
            }
            // A null result posts nothing after loading.
            if (bean.result != null) {
                // The untyped result is turned back into JSON so JsonUtils can map it onto
                // ContactUsResponse.
                val resultJson = Gson().toJson(bean.result)
                val data = JsonUtils.fromJson(resultJson, ContactUsResponse::class.java)
                viewModel.contactUsResult.postValue(Resource.success(0, data))
            }
        } catch (e: Exception) {
            viewModel.contactUsResult.postValue(Resource.error(0, e.toString()))
        }
    }
}
