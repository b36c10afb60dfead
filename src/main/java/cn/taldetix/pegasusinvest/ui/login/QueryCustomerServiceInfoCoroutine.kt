/*
 * Loads customer-service contact details and posts them on contactUsResult as a ContactUsResponse.
 * A loading state comes first, and nonzero codes or exceptions become errors.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.model.ContactUsResponse
import cn.taldetix.pegasusinvest.data.util.Resource
import app.common.JsonUtils
import com.google.gson.Gson

class QueryCustomerServiceInfoCoroutine(private val viewModel: SignUpSignInViewModel) {

    suspend fun run() {
        viewModel.contactUsResult.postValue(Resource.loading(null))
        try {
            val data = viewModel.apiHelper.getCustomerServiceInfo()
            if (data.code != 0) {
                viewModel.contactUsResult.postValue(Resource.error(data.code, data.message))
            } else {
                // When the code is 0 but result is null, nothing follows the loading state.
                if (data.result != null) {
                    // The generic result is turned into ContactUsResponse by a JSON round trip:
                    // Gson serializes it and JsonUtils parses that text into the model.
                    val info = JsonUtils.fromJson(
                        Gson().toJson(data.result),
                        ContactUsResponse::class.java
                    )
                    viewModel.contactUsResult.postValue(Resource.success(0, info))
                }
            }
        } catch (e: Exception) {
            viewModel.contactUsResult.postValue(Resource.error(message = e.toString()))
        }
    }

}
