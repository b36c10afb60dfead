/*
 * Runs two independent strategy queries on viewModelScope and publishes each one through its own
 * LiveData as loading first, then as either success or error. Both queries turn the untyped
 * response result into typed models by serializing it with Gson and parsing that JSON again
 * through JsonUtils. Each call starts its own coroutine, so repeated or overlapping calls each
 * post their own sequence of states to the same LiveData.
 */
package cn.taldetix.pegasusinvest.ui.investment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.network.api.ApiHelper
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.StrategyTradeDetailResult
import cn.taldetix.pegasusinvest.data.util.Resource

import app.common.JsonUtils

import com.google.gson.Gson

import kotlinx.coroutines.launch

import org.json.JSONArray

class StrategyDetailViewModel(
        private val apiHelper: ApiHelper
) : ViewModel() {

    val tradeDetailLiveData = MutableLiveData<Resource<StrategyTradeDetailResult>>()
    val productListLiveData = MutableLiveData<Resource<List<StrategyProduct>>>()

    /**
     * Loading is posted before the request so observers can show progress. A response code of 0
     * counts as success, and any other code is passed on together with the server's message.
     * pageSize defaults to 30.
     */
    fun queryTradeDetail(name: String, acc: String, strType: Int, strId: Int, startDate: String, endDate: String, page: Int, pageSize: Int = 30) {
        viewModelScope.launch {
            tradeDetailLiveData.postValue(Resource.loading(null))
            try {
                val resp = apiHelper.queryStrategyTradeDetail(name, acc, strType, strId, startDate, endDate, page, pageSize)
                when (resp.code) {
                    0 -> {
                        // When code is 0 but result is null, a success with no orders is posted.
                        resp.result?.let { result ->
                            val obj = Gson().toJson(result)
                            // Converting the untyped result to JSON and parsing it again turns it
                            // into a StrategyTradeDetailResult.
                            val model = JsonUtils.fromJson(obj, StrategyTradeDetailResult::class.java)
                            tradeDetailLiveData.postValue(Resource.success(0, model))
                        } ?: tradeDetailLiveData.postValue(Resource.success(0, StrategyTradeDetailResult(orderList = listOf())))
                    }
                    else -> {
                        tradeDetailLiveData.postValue(Resource.error(resp.code, resp.message))
                    }
                }
            } catch (e: Exception) {
                // Network failures, parse failures and any other exception all arrive here as an
                // error that carries the exception's text and no response code.
                tradeDetailLiveData.postValue(Resource.error(message = "$e"))
            }
        }
    }

    fun queryProductStrategy(productName: String) {
        viewModelScope.launch {
            productListLiveData.postValue(Resource.loading(null))
            try {
                val resp = apiHelper.queryProductStrategy(productName)
                when (resp.code) {
                    0 -> {
                        // The list starts empty, so a null result on code 0 still posts success
                        // with an empty list.
                        val list = ArrayList<StrategyProduct>()
                        resp.result?.let { result ->
                            val arry  = JSONArray(Gson().toJson(result))
                            list.addAll(JsonUtils.parseArray(arry, StrategyProduct::class.java))
                        }
                        productListLiveData.postValue(Resource.success(0, list))
                    }
                    else -> {
                        productListLiveData.postValue(Resource.error(resp.code, resp.message))
                    }
                }
            } catch (e: Exception) {
                // As in queryTradeDetail, any exception becomes an error that carries only the
                // exception's text.
                productListLiveData.postValue(Resource.error(message = "$e"))
            }
        }
    }
}
