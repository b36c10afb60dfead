/*
 * Gson-parsed, serializable cumReturn value and detail list for one symbol.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Unannotated symbolName maps to JSON key symbolName.
 */
data class SymbolReturn(
        var symbolName: String = "",
        @SerializedName("cumReturn")
        val cumReturn: Double = 0.0,
        @SerializedName("detail")
        var detail: List<ReturnDetail>
) : Serializable
