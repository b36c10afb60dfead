/*
 * Loads a stock's trade history and daily K-line bars for a chart, and also serves strategy
 * product lookups and symbol search, publishing each outcome to LiveData as a Resource that moves
 * from loading to success or error. The history query makes two ApiHelper calls in one coroutine.
 * It computes moving averages over a window that starts 60 days early, trims the bars to the
 * requested range, and attaches each order to the bar of its trading day. History and search each
 * keep their Job, so a new call cancels the one still running; strategy lookups are not tracked.
 * Every API result is re-serialized with Gson and parsed through JsonUtils into a model class.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.text.TextUtils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.common.AppHelper
import app.common.DateUtils
import app.common.JsonUtils
import app.network.api.ApiHelper
import app.network.api.formatPrice

import cn.taldetix.pegasusinvest.data.model.KLineBean
import cn.taldetix.pegasusinvest.data.model.KLineResult
import cn.taldetix.pegasusinvest.data.model.SearchResult
import cn.taldetix.pegasusinvest.data.model.StockHistoryInfo
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.data.model.TransactionBean
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager

import com.google.gson.Gson

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import java.util.concurrent.CancellationException

class StockHistoryViewModel(private val apiHelper: ApiHelper) : ViewModel() {
    /**
     * Observers get loading first, then either the parsed history or an error; a failing K-line
     * step can post an error here after a success was already posted.
     */
    val stockHistoryResult = MutableLiveData<Resource<StockHistoryInfo>>()
    val strategyProductsResult = MutableLiveData<Resource<List<StrategyProduct>>>()
    /**
     * Holds the running history coroutine so the next queryStockHistoryInfo call can cancel it
     * before starting its own.
     */
    private var historyJob: Job? = null
    private var fuzzySearchJob: Job? = null
    /**
     * Only posted when the K-line response succeeds; a history error alone leaves this untouched.
     */
    val kLineResult = MutableLiveData<Resource<KLineResult>>()
    val symbolsResult = MutableLiveData<Resource<List<Symbol>>>()

    /** Posted (null) when the search drop-down closes. */
    val dismissEvent = MutableLiveData<Any?>()

    /**
     * Both requests run before the history response is checked, so the K-line call is made even
     * when the history call returned an error code.
     */
    fun queryStockHistoryInfo(
        symbol: String,
        realProductName: String,
        strategyId: String,
        startDate: String,
        endDate: String,
        page: Int,
        pageSize: Int
    ) {
        // Cancelling first means a slower earlier request cannot overwrite results from the latest
        // one.
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            stockHistoryResult.postValue(Resource.loading(null))
            try {
                val response =
                    apiHelper.queryTradeHistory(symbol, realProductName, strategyId, startDate, endDate, page, pageSize)
                // K-line data starts 60 days earlier so the moving averages are filled at the start date
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val cal = Calendar.getInstance()
                // A startDate that does not match yyyy-MM-dd throws ParseException here, which the
                // generic catch turns into an error on stockHistoryResult.
                val startTime = sdf.parse(startDate)
                cal.time = startTime
                cal.add(Calendar.DAY_OF_YEAR, -60)
                val startDateBefore2Month = sdf.format(cal.time)
                val kresponse = apiHelper.queryKLine(symbol, startDateBefore2Month, endDate)
                var stockHistoryInfo: StockHistoryInfo? = null
                // A nonzero code posts an error but does not return, so the K-line block below
                // still runs, with stockHistoryInfo left null and no orders attached.
                if (response.code != 0) {
                    stockHistoryResult.postValue(Resource.error(response.code, response.message))
                } else {
                    if (response.result != null) {
                        stockHistoryInfo = JsonUtils.fromJson(Gson().toJson(response.result), StockHistoryInfo::class.java)
                    }
                    stockHistoryResult.postValue(
                        Resource.success(
                            0,
                            stockHistoryInfo
                                ?: StockHistoryInfo()
                        )
                    )
                }

                if (kresponse.code == 0 && kresponse.result != null) {
                    val data = JsonUtils.fromJson(Gson().toJson(kresponse.result), KLineResult::class.java)
                    val kLineList = data.klineList
                    if (kLineList != null) {
                        // The full list, including the 60 lead-in days, is copied before the
                        // shared list is cleared, so the averages see the earlier closes while
                        // only in-range bars are put back.
                        val all = ArrayList<KLineBean>()
                        all.addAll(kLineList)
                        kLineList.clear()
                        val result = calculateMovingAverages(this@StockHistoryViewModel, all)

                        for (kLineBean in result) {
                            val day = kLineBean.date
                            // Dates become eight-digit yyyyMMdd numbers, so comparing them as Long
                            // follows calendar order; bars equal to startDate or endDate are kept.
                            val current = DateUtils.run { day.formatTime("yyyy-MM-dd", "yyyyMMdd") }.toLong()
                            val now = DateUtils.run { startDate.formatTime("yyyy-MM-dd", "yyyyMMdd") }.toLong()
                            val end = DateUtils.run { endDate.formatTime("yyyy-MM-dd", "yyyyMMdd") }.toLong()
                            if (now > current || end < current) {
                                continue
                            }
                            // kLineList is the same list object as data.klineList, so what is
                            // added here is exactly what the order loop below searches and what
                            // kLineResult posts.
                            kLineList.add(kLineBean)
                        }
                    }
                    if (stockHistoryInfo != null) {
                        val orderList = stockHistoryInfo.orderList
                        if (orderList != null) {
                            for (stockHistory in orderList) {
                                // 往kLineList里面填充交易流水信息
                                val tempDate = stockHistory.time
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                val sdf2 = SimpleDateFormat("yyyy-MM-dd")
                                var newDate = ""

                                if (!TextUtils.isEmpty(tempDate)) {
                                    try {
                                        // A blank or unparsable time only logs the exception, so
                                        // one bad order does not abort the request; newDate then
                                        // stays empty.
                                        val d = sdf.parse(tempDate)
                                        newDate = sdf2.format(d.time)
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }

                                }
                                if (data.klineList != null) {
                                    for (kLineBean in data.klineList) {
                                        // Several orders on the same day append to one record list
                                        // on that bar, in the order they appear in orderList.
                                        if (kLineBean.date == newDate) {
                                            var records = kLineBean.record
                                            if (records == null) {
                                                records = ArrayList()
                                            }
                                            records.add(
                                                TransactionBean(
                                                    stockHistory.type,
                                                    formatPrice(stockHistory.price)
                                                )
                                            )
                                            kLineBean.record = records
                                        }
                                    }
                                }
                            }
                        }
                    }

                    kLineResult.postValue(Resource.success(0, data))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                stockHistoryResult.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    /**
     * With code 0 and a null result, nothing follows the loading state, so observers stay in
     * loading.
     */
    fun queryProductStrategy(productName: String) {
        viewModelScope.launch {
            strategyProductsResult.postValue(Resource.loading(null))
            try {
                val response = apiHelper.queryProductStrategy(productName)
                if (response.code != 0) {
                    strategyProductsResult.postValue(Resource.error(response.code, response.message))
                } else if (response.result != null) {
                    // The result is serialized back to JSON text so JsonUtils can build
                    // StrategyProduct objects from a JSONArray.
                    val jsonArray = JSONArray(Gson().toJson(response.result))
                    val strategyProducts = JsonUtils.parseArray(jsonArray, StrategyProduct::class.java)
                    strategyProductsResult.postValue(Resource.success(0, strategyProducts))
                }
            } catch (e: Exception) {
                strategyProductsResult.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    /**
     * Mutates the passed beans in place and returns a new list holding the same objects in the
     * same order.
     */
    private fun calculateMovingAverages(model: StockHistoryViewModel, kLineList: List<KLineBean>): List<KLineBean> {
        val all = ArrayList<KLineBean>()
        all.addAll(kLineList)
        var last = 0.0
        // Chains each bar to the previous close; the first bar gets 0.0. For closes 10.0 then
        // 11.0, lastClose becomes 0.0 then 10.0.
        for (kline in all) {
            kline.lastClose = last
            last = kline.close
        }

        // 计算当前天之前的均线数据
        val closeList = ArrayList<Double>()
        for (kline in kLineList) {
            closeList.add(kline.close)
        }
        val size = kLineList.size
        // Index i of each result is read for bar i, so this relies on movingAverage returning at
        // least one value per close.
        val ma5s = AppHelper.instance.movingAverage(closeList, 5)
        val ma10s = AppHelper.instance.movingAverage(closeList, 10)
        val ma20s = AppHelper.instance.movingAverage(closeList, 20)
        for (i in 0 until size) {
            val kLineBean = all[i]
            kLineBean.ma5 = ma5s[i]
            kLineBean.ma10 = ma10s[i]
            kLineBean.ma20 = ma20s[i]
        }
        return all
    }

    /**
     * The previous search is cancelled even when this call goes on to reject the input, so
     * clearing the text also stops a pending lookup.
     */
    fun queryFuzzyStock(code: String) {
        fuzzySearchJob?.cancel()

        if (code.isNotBlank() && ServerManager.isFuzzySearchEnable()) {
            fuzzySearchJob = viewModelScope.launch {
                symbolsResult.postValue(Resource.loading(null))
                try {
                    // In test mode a fixed list is posted after a short delay instead of calling
                    // searchStock.
                    if (ServerManager.useTestData()) {
                        delay(10)
                        val symbols = ArrayList<Symbol>()
                        val random = Random()
                        val needAdd = 6
                        // nextInt(7) yields 0 to 6; only 6 skips the adds, so about one call in
                        // seven posts an empty list.
                        if (random.nextInt(7) != needAdd) {
                            symbols.add(Symbol(0, "美的集团", "000333 CH Equity", false, "000333"))
                            symbols.add(Symbol(0, "第一拖拉机股份", "000333 CH Equity", false, "00038"))
                            symbols.add(Symbol(0, "众安高盛一九赎A", "000333 CH Equity", false, "20003"))
                            symbols.add(Symbol(0, "美的集团", "000333 CH Equity", false, "000333"))
                            symbols.add(Symbol(0, "第一拖拉机股份", "000333 CH Equity", false, "00038"))
                            symbols.add(Symbol(0, "众安高盛一九赎A", "000333 CH Equity", false, "20003"))
                            symbols.add(Symbol(0, "美的集团", "000333 CH Equity", false, "000333"))
                            symbols.add(Symbol(0, "第一拖拉机股份", "000333 CH Equity", false, "00038"))
                            symbols.add(Symbol(0, "众安高盛一九赎A", "000333 CH Equity", false, "20003"))
                            symbols.add(Symbol(0, "美的集团", "000333 CH Equity", false, "000333"))
                            symbols.add(Symbol(0, "第一拖拉机股份", "000333 CH Equity", false, "00038"))
                            symbols.add(Symbol(0, "众安高盛一九赎A", "000333 CH Equity", false, "20003"))
                            symbols.add(Symbol(0, "美的集团", "000333 CH Equity", false, "000333"))
                            symbols.add(Symbol(0, "第一拖拉机股份", "000333 CH Equity", false, "00038"))
                            symbols.add(Symbol(0, "众安高盛一九赎A", "000333 CH Equity", false, "20003"))
                        }
                        symbolsResult.postValue(Resource.success(0, symbols))
                    } else {
                        val response = apiHelper.searchStock(code)
                        if (response.code != 0) {
                            symbolsResult.postValue(Resource.error(response.code, response.message))
                        } else if (response.result != null) {
                            val symbols = ArrayList<Symbol>()
                            val data = JsonUtils.fromJson(Gson().toJson(response.result), SearchResult::class.java)
                            val symbolList = data.symbolList
                            if (symbolList != null) {
                                symbols.addAll(symbolList)
                            }
                            symbolsResult.postValue(Resource.success(0, symbols))
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation by a newer search is swallowed so it never shows as an error.
                    if (e !is CancellationException) {
                        symbolsResult.postValue(Resource.error(message = e.toString()))
                    }
                }
            }
        } else {
            // Blank input or disabled fuzzy search posts code 888 with an empty message instead of
            // starting a request.
            symbolsResult.postValue(Resource.error(888, ""))
        }
    }

}
