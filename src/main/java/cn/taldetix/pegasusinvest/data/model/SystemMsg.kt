/*
 * Serializable message text and time parsed by Gson.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * time reads JSON key createTime.
 */
data class SystemMsg(
        @SerializedName("message") val message: String = "",
        @SerializedName("createTime") val time: String = ""
): Serializable
