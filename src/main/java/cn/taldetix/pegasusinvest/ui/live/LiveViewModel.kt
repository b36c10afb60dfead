/*
 * Resolves the live page's H5 address and publishes it through liveUrl as a Resource. getLiveH5Url
 * runs on viewModelScope. It takes the address from the ServerManager cache, or queries the
 * static-address endpoint and caches the result when the cache is empty. It then loads user info
 * into AppHelper if that is missing. It posts success only for a non-blank URL.
 */
package cn.taldetix.pegasusinvest.ui.live

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.AppHelper
import app.common.JsonUtils
import app.network.api.ApiHelper
import cn.taldetix.pegasusinvest.data.model.StaticAddress
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean
import cn.taldetix.pegasusinvest.data.util.ServerManager
import com.google.gson.Gson
import kotlinx.coroutines.launch

class LiveViewModel(private val apiHelper: ApiHelper) : ViewModel() {

    val liveUrl = MutableLiveData<Resource<String>>()

    fun getLiveH5Url() {
        viewModelScope.launch {
            try {
                var h5Url = ""
                if (ServerManager.staticAddress != null) {
                    h5Url = ServerManager.getLiveH5Url()
                } else {
                    val bean: ResultBean = apiHelper.queryStaticAddress()
                    if (bean.code != 0) {
                        // Execution continues after this error, so user info is still fetched, but
                        // h5Url stays empty and no success follows.
                        liveUrl.postValue(Resource.error(bean.code, bean.message))
                    } else {
                        if (bean.result != null) {
                            // The result is re-serialised to JSON and parsed into StaticAddress.
                            // Caching it in ServerManager lets later calls skip this request.
                            val addr: StaticAddress = JsonUtils.fromJson(Gson().toJson(bean.result), StaticAddress::class.java)
                            ServerManager.staticAddress = addr
                            h5Url = addr.livePage
                        }
                    }
                }

                // Load the user info once if it is not cached yet
                if (AppHelper.userInfo == null) {
                    val bean = apiHelper.getUserInfo()
                    if (bean.code == 0 && bean.result != null) {
                        AppHelper.userInfo = JsonUtils.fromJson(Gson().toJson(bean.result), UserInfo::class.java)
                    }
                }

                if (h5Url.isNotBlank()) {
                    liveUrl.postValue(Resource.success(0, h5Url))
                }

            } catch (e: Exception) {
                // Any exception from either request or from parsing becomes an error whose message
                // is the exception's string form.
                liveUrl.postValue(Resource.error(message = e.toString()))
            }
        }
    }
}
