package cn.taldetix.pegasusinvest.data.model

import java.io.Serializable

/**
 * A buy (type 0) or sell mark on a K-line bar, with its formatted price.
 */
data class TransactionBean(val type: Int, val price: String) : Serializable
