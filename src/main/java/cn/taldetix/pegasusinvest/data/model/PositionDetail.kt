package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 1.每日仓位，日期 当日净值较前一交易日收益率
 */
data class PositionDetail(@SerializedName("date") val date: String = "",
                      @SerializedName("percent") var dateReturn:Double= 0.0): Serializable
