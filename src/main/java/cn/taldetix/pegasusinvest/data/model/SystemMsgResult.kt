/*
 * Gson-parsed pagination plus a list of SystemMsg entries.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Both fields are nullable and default to null.
 */
data class SystemMsgResult(
        @SerializedName("pagination") val pagination: Pagination? = null,
        @SerializedName("list") val list: List<SystemMsg>? = null
): Serializable
