package cn.taldetix.pegasusinvest.data.model

import java.io.Serializable

/**
 * K-line of one stock: its name, full symbol ("000333 CH Equity") and daily bars.
 */
data class KLineResult(
    val name: String = "",
    val symbol: String = "",
    val klineList: MutableList<KLineBean>? = null
) : Serializable
