package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * @description: 标记的历史数据
 */
data class StockHistoryInfo(
    @SerializedName("openCount")
    val openCount: Int = 0,
    @SerializedName("closeCount")
    val closeCount: Int = 0,
    @SerializedName("winRate")
    val winRate: Double = 0.0,
    @SerializedName("holdDays")
    val holdDays: Double = 0.0,
    @SerializedName("totalReturn")
    val totalReturn: Double = 0.0,
    @SerializedName("orderList")
    val orderList: List<TradeDetail> ? = ArrayList(),
    @SerializedName("strategyStatisticsList")
    val statisticsList: List<StrategyStatistics> ?= ArrayList(),
    @SerializedName("meta")
    val meta: MetaStrategy ?= null
) : Serializable
