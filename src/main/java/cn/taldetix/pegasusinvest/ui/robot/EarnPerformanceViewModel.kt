/*
 * Loads a strategy's performance and its comparison data from ApiHelper and publishes each
 * request's outcome as Resource loading, success or error states on LiveData. getPerformance picks
 * an endpoint by the type code, parses the response into RobotDetail, and builds a list of
 * SymbolReturn series. That list puts the strategy's own daily returns first, followed by
 * reference series lined up on the strategy's dates by alignReturns. composeMembers keeps the last
 * combination member list between calls. performanceJob lets a new performance request cancel the
 * one still running.
 */
package cn.taldetix.pegasusinvest.ui.robot

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.common.AppLogger
import app.common.JsonUtils
import app.network.api.ApiHelper

import cn.taldetix.pegasusinvest.data.model.ComposeMember
import cn.taldetix.pegasusinvest.data.model.ReturnDetail
import cn.taldetix.pegasusinvest.data.model.RobotDetail
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.data.model.SymbolReturn
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean

import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * 策略表现视图
 */
class EarnPerformanceViewModel(private val apiHelper: ApiHelper): ViewModel() {
    /**
     * Holds the running getPerformance coroutine so the next call can cancel it before starting,
     * which keeps a slower, older response from overwriting a newer one.
     */
    var performanceJob: Job? = null
    var compareIndexJob: Job? = null
    val performanceDetail = MutableLiveData<Resource<RobotDetail>>()
    val symbolReturns = MutableLiveData<Resource<List<SymbolReturn>>>()
    val compareIndexList = MutableLiveData<Resource<List<Symbol>>>()

    val submitResult = MutableLiveData<Resource<String>>()
    /**
     * Posted only by type 4 requests, with 0 when the caller picked dates and 99 otherwise.
     */
    val pickDateFlag = MutableLiveData<Int>()
    /**
     * Filled only when a type 2 call passes a non-null robotList, and kept until the next such
     * call, so later type 2 calls with a null robotList reuse the previous members.
     */
    private val composeMembers = arrayListOf<ComposeMember>()
    /**
     * 策略回报与指数/股票回报合并
     */
    private fun alignReturns(listReturnSelf:List<ReturnDetail>, listReturnRef:List<ReturnDetail>): List<ReturnDetail>{
        // Output follows the strategy's own dates only when both lists are non-empty and differ in
        // length; otherwise the reference list is returned as is, even if its dates do not match
        // the strategy's.
        val list = arrayListOf<ReturnDetail>()
        val dateList = arrayListOf<String>().apply {
            listReturnSelf.forEach {
                add(it.date)
            }
        }
        if(listReturnSelf.isNotEmpty() && listReturnRef.isNotEmpty() && listReturnSelf.size != listReturnRef.size){
            // Starts every strategy date at 0.0, so a date absent from the reference list stays
            // 0.0 until forward-filled; when a reference date repeats, the later entry wins.
            val fillList = arrayListOf<ReturnDetail>().apply {
                dateList.forEach {
                    add(ReturnDetail(it, 0.0))
                }
            }
            listReturnRef.forEach {ref->
                fillList.forEach {fill->
                    if(ref.date == fill.date){
                        fill.dateReturn = ref.dateReturn
                    }
                }
            }
            //缺失日期沿用上一个非零回报
            var lastIndex:Int = 0
            var lastVal:Double = 0.0
            // A 0.0 return counts as missing and takes the last non-zero value. For values [0.05,
            // 0.0, 0.07], index 1 sees lastIndex 0 and lastVal 0.05, giving [0.05, 0.05, 0.07].
            // Zeros before the first non-zero value stay 0.0.
            fillList.forEachIndexed{index,item->
                if(item.dateReturn != 0.0) {
                    lastVal = item.dateReturn
                    lastIndex = index
                }
                if(index > lastIndex){
                    if(item.dateReturn == 0.0){
                        if(lastVal != 0.0){
                            item.dateReturn = lastVal
                        }
                    }
                }
            }
            list.addAll(fillList)
        } else {
            list.addAll(listReturnRef)
        }
        return list
    }

    /**
     * Shallow copy: the new list is separate, but it holds the same ReturnDetail objects as the
     * source.
     */
    private fun <T> copyList(listSrc: List<T>): List<T>{
        val list = arrayListOf<T>()
        list.addAll(listSrc)
        return list
    }

    /**
     * 获取详情数据
     * @param startDate
     * @param endDate
     * @param months 月数
     * @param type 1:普通robot 2:组合robot
     *      3:线下组合 4:线下单robot
     */
    fun getPerformance(type: Int, idOrName: String,
                       months: Int=0,
                       strategyProduct: StrategyProduct?=null,
                       startDate:String="",
                       endDate:String="",
                       isPickDate: Boolean = false,
                       robotList: List<ComposeMember>? = null
    ){
        // Cancelling here makes the old coroutine throw CancellationException, which the catch
        // below rethrows instead of posting as an error.
        performanceJob?.cancel()
        performanceJob = viewModelScope.launch {
            performanceDetail.postValue(Resource.loading(null))
            try {
                var start = startDate
                var end = endDate

                // If either bound is missing, both are replaced: start becomes today minus months
                // (same day when months is 0), and end becomes today. Only the type 4 request uses
                // these dates; the other types send months.
                if(start.isEmpty() || end.isEmpty()){
                    start = SimpleDateFormat("yyyy-MM-dd").run {
                        Calendar.getInstance().apply {
                            add(Calendar.MONTH, -months)
                        }.let {
                            format(it.time)
                        }
                    }
                    end = SimpleDateFormat("yyyy-MM-dd").run {
                        format(Calendar.getInstance().time)
                    }
                }
                val result: ResultBean= when (type) {
                   1->{
                        apiHelper.getRobotDetail(idOrName, months)
                    }
                    2->{
                        // An empty robotList clears the stored members, so the request falls back
                        // to the idOrName form.
                        robotList?.let {
                            composeMembers.clear()
                            composeMembers.addAll(it)
                        }
                        if(composeMembers.isNotEmpty()) {
                            apiHelper.getGroupStatistics(composeMembers, months, idOrName)
                        } else {
                            apiHelper.getGroupStatistics(idOrName, months)
                        }
                    }
                    3->{
                        apiHelper.queryProductStatistics(idOrName, months)
                    }
                    4->{//线下单robot
                        pickDateFlag.postValue(if(isPickDate) 0 else 99)
                        val productRealName = strategyProduct?.productRealName ?: ""
                        val stockAcc = strategyProduct?.stockAcc ?: ""
                        val strType = strategyProduct?.strType ?: 0
                        val productId = strategyProduct?.id.toString()
                        apiHelper.queryStrategyStatistics(productRealName,stockAcc,strType,productId, start, end)
                    }
                    else->{
                        // Unknown types get a non-zero code, so the check below posts it as an
                        // error.
                        ResultBean(100, "error request", null)
                    }
                }
                if(result.code != 0){
                    performanceDetail.postValue(Resource.error( result.code,result.message) )
                    return@launch
                }
                // With a null result nothing more is posted, so performanceDetail stays at
                // loading.
                if(result.result == null) return@launch
                // The untyped result is serialized back to JSON with Gson and then parsed into
                // RobotDetail.
                val performance = JsonUtils.fromJson(Gson().toJson(result.result), RobotDetail::class.java)
                //对策略回报与其他回报结合进行数据补全
                var listReturnSelf = arrayListOf<ReturnDetail>()
                var cumReturnSelf: Double
                val listRefs = arrayListOf<SymbolReturn>()

                if(type == 2) {
                    // Copies the group statistics into statistics so consumers can read one field
                    // for every type.
                    performance.statistics = performance.statisticsGroup
                    //组合robot是statisticsGroup，策略回报来自该结构
                    var listReturnRef = arrayListOf<ReturnDetail>()
                    performance.statisticsGroup?.detail?.forEach {
                        listReturnSelf.add(ReturnDetail(it.date, it.dateReturn))
                    }

                    var cumReturnRef = 0.0
                    if (listReturnSelf.isNotEmpty()) {
                        val start = listReturnSelf.first().date
                        val end = listReturnSelf.last().date
                        // The reference is always the index symbol given here, queried over the
                        // strategy's first to last date.
                        val refResult = apiHelper.querySymbolStatistics("SHSZ300 Index", start, end)

                        // If this request fails, the reference stays empty with a cumulative
                        // return of 0.0, and alignReturns then yields an empty series.
                        if (refResult.code == 0) {
                            val symbolReturn = JsonUtils.fromJson(Gson().toJson(refResult.result), SymbolReturn::class.java)
                            // A null parse throws here; the generic catch below handles it and
                            // posts it as an error.
                            cumReturnRef = symbolReturn?.cumReturn!!
                            symbolReturn?.detail!!.forEach {
                                listReturnRef.add(it)
                            }
                        }
                    }

                    //对策略回报与对比回报是否进行对齐
                    val tmpRetList = alignReturns(listReturnSelf, listReturnRef)
                    cumReturnSelf = performance.statisticsGroup?.cumReturn ?: 0.0
                    // Series "0" is the strategy itself and "1" is the index reference, aligned to
                    // the strategy's dates when the lengths differ.
                    listRefs.add(SymbolReturn("0", cumReturnSelf, copyList(listReturnSelf)))
                    listRefs.add(SymbolReturn("1", cumReturnRef, copyList(tmpRetList)))
                } else {
                    performance.statistics?.detail?.forEach {
                        listReturnSelf.add(ReturnDetail(it.date, it.dateReturn))
                    }

                    //单独从statistics获得总收益
                     cumReturnSelf = performance.statistics?.cumReturn ?: 0.0

                    val name = strategyProduct?.name ?: ""
                    //请求symbolList中合约回报数据
                    val tmpSymbolList = arrayListOf<SymbolReturn>()
                    // Without strategy returns there is no date range, so each symbol gets an
                    // empty series and no request is made.
                    if(listReturnSelf.isEmpty()){
                        performance.symbolList?.forEach {
                            tmpSymbolList.add(SymbolReturn(it.name, detail = arrayListOf<ReturnDetail>()))
                        }
                    } else {
                        val start = listReturnSelf.first().date
                        val end = listReturnSelf.last().date

                        performance.symbolList?.forEach {symbol->
                            val res = apiHelper.querySymbolStatistics(symbol.symbol, start, end)
                            // Symbols whose request fails or whose result parses to null are left
                            // out of the list.
                            if (res.code == 0) {
                                JsonUtils.fromJson(Gson().toJson(res.result), SymbolReturn::class.java)?.let {
                                    it.symbolName = symbol.name
                                    tmpSymbolList.add(it)
                                }
                            }
                        }
                    }

                    if(tmpSymbolList.isEmpty()){
                        // The name comes from strategyProduct and is empty when it is null.
                        listRefs.add(
                            SymbolReturn(name,cumReturnSelf, copyList(listReturnSelf))
                        )
                    } else {
                        // Both arguments are the same list, so their sizes match and the result
                        // holds the same entries as listReturnSelf.
                        val tmpRetList = alignReturns(listReturnSelf, listReturnSelf)
                        listRefs.add(
                            SymbolReturn(name,cumReturnSelf, copyList(tmpRetList))
                        )

                        // Each symbol series is added after the strategy series, in symbolList
                        // order. A symbol series that already matches the strategy's length is
                        // passed through unaligned.
                        tmpSymbolList.forEach {item->
                            //各合约回报按策略回报日期对齐
                            listRefs.add(
                                SymbolReturn(item.symbolName, item.cumReturn, copyList(alignReturns(listReturnSelf, item.detail)))
                            )
                        }
                    }
                }
                // Both LiveData values are posted only after every request has finished, with the
                // detail posted before the series list.
                performanceDetail.postValue(Resource.success(0, performance))
                symbolReturns.postValue(Resource.success(0, listRefs))
            } catch (e: CancellationException) {
                throw e
            } catch (e:Exception){
                AppLogger.debug.d("robot", e.message, e)
                // The exception's text becomes the error message, and no code is given.
                performanceDetail.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    /**
     * 获取对比指数列表
     */
    fun getCompareIndexList(type: Int, id: String, productId:String){
        // Not stored in a Job, so overlapping calls are not cancelled and the last one to finish
        // sets the value.
        viewModelScope.launch {
            compareIndexList.postValue(Resource.loading(null))
            try {
                val result: ResultBean = when (type) {
                    // Type 3 asks by product id, type 4 by id plus productId, and every other type
                    // uses the general query.
                    3->{//线下聚合策略
                        apiHelper.queryProductCompareSymbol(id)
                    }
                    4->{//线下单策略
                        apiHelper.queryStrategyCompareSymbol(id, productId)
                    }
                    else->{
                        apiHelper.queryCompareSymbol(id)
                    }
                }
                if(result.code != 0){
                    compareIndexList.postValue(Resource.error( result.code,result.message) )
                    return@launch
                }
                if(result.result == null) return@launch
                // The result is turned back into JSON text so JsonUtils can parse it as an array
                // of Symbol.
                val array = JSONArray(Gson().toJson(result.result))
                val symbols = JsonUtils.parseArray(array, Symbol::class.java)
                compareIndexList.postValue(Resource.success(0, symbols))
            } catch (e:Exception){
                compareIndexList.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    /**
     * 提交新增对比指数
     */
    fun submitAddCompareIndex(type: Int, id:String, symbolIds:List<String>){
        // Each branch passes a fresh mutable copy of symbolIds, so the caller's list is never
        // handed to the API.
        viewModelScope.launch {
            submitResult.postValue(Resource.loading(null))
            try {
                val result: ResultBean = when (type) {
                    3->{//线下聚合策略
                        apiHelper.addProductCompareSymbol(id, symbolIds.toMutableList())
                    }
                    4->{//线下单策略
                        apiHelper.addStrategyCompareSymbol(id, symbolIds.toMutableList())
                    }
                    else->{
                        apiHelper.addCompareSymbol(id, symbolIds.toMutableList())
                    }
                }
                if(result.code != 0){
                    submitResult.postValue(Resource.error( result.code,result.message) )
                    return@launch
                }
                // On success, the server's message is posted as the data.
                submitResult.postValue(Resource.success(0, result.message))
            } catch (e:Exception){
                submitResult.postValue(Resource.error(message = e.toString()))
            }
        }
    }
}
