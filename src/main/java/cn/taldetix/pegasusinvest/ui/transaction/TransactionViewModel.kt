/*
 * Loads the user's current trades through ApiHelper and publishes each stage to currentTrades as a
 * Resource. Each call posts loading first, then either an error or a success list. Observers read
 * the status to switch between these states.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.JsonUtils
import app.network.api.ApiHelper
import cn.taldetix.pegasusinvest.data.model.TradeDetail
import cn.taldetix.pegasusinvest.data.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.launch
import org.json.JSONObject

class TransactionViewModel(private val apiHelper: ApiHelper) : ViewModel() {

    val currentTrades = MutableLiveData<Resource<List<TradeDetail>>>()

    fun queryCurrentTrade() {
        viewModelScope.launch {
            // postValue is used for every state, so each update is queued onto the main thread and
            // never set directly.
            currentTrades.postValue(Resource.loading(null))
            try {
                val orderListObj = apiHelper.queryCurrentTrade()
                // A non-zero code is a server-side failure, and its code and message are forwarded
                // unchanged.
                if (orderListObj.code != 0) {
                    currentTrades.postValue(Resource.error(orderListObj.code, orderListObj.message))
                } else {
                    // When the result is null, nothing is posted after loading, so observers keep
                    // seeing the loading state.
                    orderListObj.result?.also {
                        val result = Gson().toJson(it)
                        // The untyped result is converted back to JSON with Gson so that org.json
                        // can pull out its "orderList" array for JsonUtils to map into TradeDetail
                        // objects.
                        val rs2Lst = JsonUtils.parseArray(JSONObject(result).optJSONArray("orderList"), TradeDetail::class.java)
                        currentTrades.postValue(Resource.success(0, rs2Lst))
                    }
                }
            } catch (ex: Exception) {
                // Any exception, whether from the network or from parsing, becomes an error whose
                // message is the exception's toString.
                currentTrades.postValue(Resource.error(message = ex.toString()))
            }
        }
    }
}
