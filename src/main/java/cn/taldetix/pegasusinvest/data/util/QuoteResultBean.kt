/*
 * Gson envelope for quote responses: the JSON status key is read into code, and data stays
 * untyped, so callers cast or re-parse it.
 */
package cn.taldetix.pegasusinvest.data.util

import com.google.gson.annotations.SerializedName

data class QuoteResultBean(
    @SerializedName("status")
    val code: Int,
    @SerializedName("msg")
    val msg: String,
    @SerializedName("servertime")
    val serverTime: String = "",
    @SerializedName("reqtype")
    val reqType: Int = 0,
    @SerializedName("reqid")
    val reqId: Int = 0,
    @SerializedName("data")
    val data: Any? = null
)
