/*
 * Holds a named URL parsed by Gson; id has no SerializedName, so Gson reads it under its field
 * name.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProtocolResponse(
    val id:Int=0,
    @SerializedName("name") val name: String = "",
    @SerializedName("url") val url: String = "") : Serializable
