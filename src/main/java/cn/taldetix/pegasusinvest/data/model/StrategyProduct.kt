package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 策略资产
 */
data class StrategyProduct (
    var productId: String = "",
    var productName: String = "",
    var productRealName: String = "",
    @SerializedName("strId")
    val id: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("stockacc")
    var stockAcc: String = "",
    @SerializedName("strtype")
    var strType: Int = 0,
    @SerializedName("avatar")
    var imageUrl: String = "",
    @SerializedName("positionPct")
    var positionPct: Double = 0.0,
    @SerializedName("ratio")
    var ratio: Double = 0.0
): Serializable{
}
