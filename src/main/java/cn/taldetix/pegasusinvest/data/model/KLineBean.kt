package cn.taldetix.pegasusinvest.data.model

import java.io.Serializable

/**
 * One daily K-line bar ("yyyy-MM-dd"), with the previous close, the MA5/10/20 values and the
 * buy/sell marks of that day filled in after loading.
 */
data class KLineBean(
    val date: String = "",
    val open: Double = 0.0,
    val high: Double = 0.0,
    val low: Double = 0.0,
    val close: Double = 0.0,
    var lastClose: Double = 0.0,
    var ma5: Double = 0.0,
    var ma10: Double = 0.0,
    var ma20: Double = 0.0,
    var record: MutableList<TransactionBean>? = null
) : Serializable
