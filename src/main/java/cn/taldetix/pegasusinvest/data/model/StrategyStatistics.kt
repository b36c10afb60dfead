package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 策略统计
 */
data class StrategyStatistics (
    @SerializedName("strId")
    val strId: Int=0,
    @SerializedName("strname")
    val strname: String="",
    @SerializedName("stockacc")
    val stockacc: String="",
    @SerializedName("strtype")
    val strtype: Int=0,
    @SerializedName("rangeReturn")
    val rangeReturn: Double=0.00) : Serializable {
}
