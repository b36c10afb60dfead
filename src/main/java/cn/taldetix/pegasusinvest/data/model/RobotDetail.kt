package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 机器人详情实体
 */
data class RobotDetail(
    @SerializedName("robotInfo")
    val robotInfo: Robot? = null,    // 机器人信息
    @SerializedName("SHSZ300")
    val SHSZ300: SymbolReturn?,      // 沪深300收益率
    @SerializedName("symbolList")
    val symbolList: List<Symbol>?,   // 最新调仓
    @SerializedName("statistics")
    var statistics: RobotStatistics?,    // 机器人信息指标
    @SerializedName("statisticsGroup")
    val statisticsGroup: RobotStatistics?,


    @SerializedName("positionsDetailList")
    val positionsDetailList: List<PositionDetail>?,  // 核心持仓

    @SerializedName("productStrategies")
    val productStrategies: List<StrategyProduct>?     // 衍生策略产品

) : Serializable
