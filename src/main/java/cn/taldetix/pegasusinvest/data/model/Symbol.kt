/*
 * Gson-mapped, serializable symbol record holding an id, name, symbol string and optional code.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * isCheck is read from the JSON key isSelect.
 */
data class Symbol(
        @SerializedName("id") val id: Int,
        @SerializedName("name") var name: String,
        @SerializedName("symbol") var symbol: String,
        @SerializedName("isSelect") val isCheck: Boolean = false,
        @SerializedName("code") var code: String? = ""
) : Serializable
