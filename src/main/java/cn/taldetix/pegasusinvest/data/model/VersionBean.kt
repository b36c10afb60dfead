/*
 * Gson-mapped record of one app version entry, including whether the update is forced.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor; Gson then keeps these
 * defaults for keys missing from the JSON.
 */
data class VersionBean (
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("version")
    val version:String = "",
    @SerializedName("isForced")
    val isForced: Boolean = false,
    @SerializedName("uploadUrl")
    var apkUrl: String = "",
    @SerializedName("updateInfo")
    val updateInfo: String = "",
    @SerializedName("createTime")
    val createTime: String = ""
) : Serializable
