package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 策略交易详细返回的总模型
 */
data class StrategyTradeDetailResult (
    @SerializedName("meta")
    val meta: MetaStrategy? = null,
    @SerializedName("orderList")
    val orderList: List<StrategyTradeDetail>? = null
): Serializable {
}
