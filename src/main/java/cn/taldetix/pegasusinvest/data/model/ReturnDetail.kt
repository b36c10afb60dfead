/*
 * Pairs a date string with a Double return, both filled by Gson, and only dateReturn is mutable.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ReturnDetail(
    @SerializedName("date")
    val date: String = "",
    @SerializedName("dateReturn")
    var dateReturn: Double = 0.0
):Serializable
