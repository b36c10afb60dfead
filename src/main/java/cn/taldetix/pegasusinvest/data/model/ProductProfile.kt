package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * netValue 净值
 * positionPct 仓位
 * 30天，90天，180天 累计收益率
 */

data class ProductProfile(@SerializedName("net") val netValue: Double = 0.0,
                          @SerializedName("positionPct") val positionPct: Double = 0.0,
                          @SerializedName("cumReturn30") var cumReturn30: Double = 0.0,
                          @SerializedName("cumReturn90") var cumReturn90: Double = 0.0,
                          @SerializedName("cumReturn180") var cumReturn180: Double = 0.0,
                          @SerializedName("todayReturn") var todayReturn: Double = 0.0,
                          @SerializedName("cumReturnMonth") var cumReturnMonth: Double = 0.0,
                          @SerializedName("cumReturnSeason") var cumReturnSeason: Double = 0.0,
                          @SerializedName("cumReturnYear") var cumReturnYear: Double = 0.0,
                          @SerializedName("quarterTxt") var seasonTxt: String = "",
                          @SerializedName("yearTxt") var yearTxt: String = ""
) : Serializable
