/*
 * Gson envelope with code, message and an untyped result that callers cast or re-parse.
 */
package cn.taldetix.pegasusinvest.data.util

import com.google.gson.annotations.SerializedName

data class ResultBean(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("result")
    val result: Any?
)
