/*
 * Loads the product list and one product's details through ApiHelper in viewModelScope and posts
 * loading, success and error Resource states to two LiveData fields. Each query cancels the
 * earlier job of its own kind, so the list query and the info query never cancel each other.
 * Server results are turned back into JSON with Gson and then parsed into model classes. A
 * successful list also replaces the contents of the shared AppHelper.investProducts.
 */
package cn.taldetix.pegasusinvest.ui.investment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.AppHelper
import app.common.JsonUtils
import app.network.api.ApiHelper
import cn.taldetix.pegasusinvest.data.model.InvestProduct
import cn.taldetix.pegasusinvest.data.model.ProductInfo
import cn.taldetix.pegasusinvest.data.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray

class ProductViewModel(private val apiHelper: ApiHelper) :
        ViewModel() {

    val productListLiveData = MutableLiveData<Resource<List<InvestProduct>>>()
    val productInfoLiveData = MutableLiveData<Resource<ProductInfo>>()

    private var loadJob: Job? = null
    private var infoJob: Job? = null

    fun queryProductList() {
        // Cancelling stops an earlier list request that is still waiting on the API, so its late
        // response cannot overwrite the newer result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // postValue lets states be set off the main thread; if several are posted before the
            // main thread runs, only the last one reaches observers.
            productListLiveData.postValue(Resource.loading(null))

            try {
                val response = apiHelper.queryMyProduct()

                // Code 0 means success; any other code is passed on with the server's message as
                // an error.
                if (response.code == 0) {
                    val list: MutableList<InvestProduct> = mutableListOf()

                    // A null result gives an empty list that is still reported as a success, so
                    // the screen shows its no-data state.
                    response.result?.let {
                        list.addAll(
                                JsonUtils.parseArray(
                                        JSONArray(Gson().toJson(it)),
                                        InvestProduct::class.java
                                )
                        )
                    }

                    // The shared list is replaced only on success; an error keeps the products
                    // from the last good load.
                    AppHelper.investProducts.run {
                        clear()

                        addAll(list)
                    }

                    productListLiveData.postValue(Resource.success(0, list))
                } else {
                    productListLiveData.postValue(
                            Resource.error(
                                    response.code,
                                    response.message
                            )
                    )
                }

            } catch (e: CancellationException) {
                // Rethrowing lets the cancelled coroutine end normally; without it the Exception
                // handler below would post an error for a superseded request.
                throw e
            } catch (e: Exception) {
                // Network and parsing failures become an error that carries no server code, only
                // the exception's text.
                productListLiveData.postValue(
                        Resource.error(
                                message = e.toString()
                        )
                )
            }
        }
    }

    fun queryProductInfo(name: String) {
        infoJob?.cancel()
        infoJob = viewModelScope.launch {
            productInfoLiveData.postValue(Resource.loading(null))

            try {
                val response = apiHelper.queryProductInfo(name)

                if (response.code == 0) {
                    // With code 0 and a null result, a success with no info follows the loading
                    // state.
                    response.result?.let {
                        // The result is re-serialized with Gson and parsed into a single
                        // ProductInfo, the same round trip used for the list.
                        val info = JsonUtils.fromJson(
                                Gson().toJson(it),
                                ProductInfo::class.java
                        )

                        productInfoLiveData.postValue(
                                Resource.success(
                                        0,
                                        info
                                )
                        )
                    } ?: productInfoLiveData.postValue(Resource.success(0, null))
                } else {
                    productInfoLiveData.postValue(
                            Resource.error(
                                    response.code,
                                    response.message
                            )
                    )
                }
            } catch (e: CancellationException) {
                // Same as the list query: cancellation is rethrown so a superseded info request
                // posts no error.
                throw e
            } catch (e: Exception) {
                productInfoLiveData.postValue(
                        Resource.error(
                                message = e.toString()
                        )
                )
            }
        }
    }
}
