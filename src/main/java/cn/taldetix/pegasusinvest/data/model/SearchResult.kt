package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * @description: 搜索
 */
data class SearchResult(
    @SerializedName("result")
    val symbolList: List<Symbol>? = ArrayList()
) : Serializable
