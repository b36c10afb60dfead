package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 机器人对象
 */
data class Robot(
    @SerializedName("id") var id: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("englishName") var englishName: String = "",
    @SerializedName("robotId") var robotId: Int = 0,
    @SerializedName("imgPath") var imgUrl: String = "",
    @SerializedName("brief") var brief: String = "",
    @SerializedName("details") var intro: String = "",
    @SerializedName("cumReturn") var rate: Double = 0.0,
    @SerializedName("sharpeRatio") var sharpeRatio: Double = 0.0,     // 机器人夏普率
    @SerializedName("calmarRatio") var calmarRatio: Double = 0.0,   // 机器人卡玛率
) : Serializable
