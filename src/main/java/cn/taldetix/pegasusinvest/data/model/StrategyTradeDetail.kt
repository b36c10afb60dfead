package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 策略交易详情返回的模型
 */
data class StrategyTradeDetail (
    @SerializedName("openclose")
    val type: Int,
    @SerializedName("stockacc")
    val stockAcc: String,
    @SerializedName("productName")
    val productName: String,
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("name")
    val stockName: String,
    @SerializedName("avgprice")
    val price: String,        // 委托均价
    @SerializedName("filledQty")
    val amount: Int = 0,     // 委托数量或[金额]
    @SerializedName(value = "createdTime")
    val time: String,
    @SerializedName("strType")
    val strType: Int = 0,    // 策略类型
    @SerializedName("id")
    val strId: String
):Serializable
