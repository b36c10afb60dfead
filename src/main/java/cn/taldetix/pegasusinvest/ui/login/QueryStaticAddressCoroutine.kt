/*
 * Supplies the static address record on staticAddressResult, caching it in
 * ServerManager.staticAddress. Once one call has succeeded, later calls post the cached value
 * without a network request. Every call posts loading first.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.model.StaticAddress
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import app.common.JsonUtils
import com.google.gson.Gson

class QueryStaticAddressCoroutine(private val viewModel: SignUpSignInViewModel) {

    suspend fun run() {
        viewModel.staticAddressResult.postValue(Resource.loading(null))
        try {
            // On a cache hit, success is posted and the method returns before any API call.
            if (ServerManager.staticAddress != null) {
                viewModel.staticAddressResult.postValue(
                    Resource.success(
                        0,
                        ServerManager.staticAddress
                    )
                )
                return
            }
            val data = viewModel.apiHelper.queryStaticAddress()
            if (data.code != 0) {
                viewModel.staticAddressResult.postValue(Resource.error(data.code, data.message))
            } else {
                if (data.result != null) {
                    // The parsed value is cached before it is posted, so the next call takes the
                    // early return; a null result leaves the cache empty and posts nothing after
                    // loading.
                    val info = JsonUtils.fromJson(
                        Gson().toJson(data.result),
                        StaticAddress::class.java
                    )
                    ServerManager.staticAddress = info
                    viewModel.staticAddressResult.postValue(Resource.success(0, info))
                }
            }
        } catch (e: Exception) {
            viewModel.staticAddressResult.postValue(Resource.error(message = e.toString()))
        }
    }

}
