/*
 * Makes sure ServerManager.staticAddress is loaded, fetching it through queryStaticAddress only
 * while it is still null, and then signals protocolResult with success(0, 0). Once the value is
 * cached, later calls post success without a request. No loading state is posted.
 */
package cn.taldetix.pegasusinvest.ui.user

import app.common.JsonUtils
import cn.taldetix.pegasusinvest.data.model.StaticAddress
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import com.google.gson.Gson

class QueryUserProtocolTask(private val viewModel: UserViewModel) {

    suspend fun execute() {
        try {
            if (ServerManager.staticAddress == null) {
                val bean = viewModel.apiHelper.queryStaticAddress()
                if (bean.code != 0) {
                    viewModel.protocolResult.postValue(Resource.error(bean.code, bean.message))
                    return
                } else if (bean.result != null) {
                    ServerManager.staticAddress = JsonUtils.fromJson(
                        Gson().toJson(bean.result),
                        StaticAddress::class.java
                    )
                }
            }
            viewModel.protocolResult.postValue(Resource.success(0, 0))
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.protocolResult.postValue(Resource.error(0, e.toString()))
        }
    }

}
