/*
 * Holds paging counters read from the keys total, totalPage, pageSize and pageNum.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each counter defaults to zero when its key is absent.
 */
data class Pagination(
        @SerializedName("total")
        val total: Int = 0,
        @SerializedName("totalPage")
        val totalPage: Int = 0,
        @SerializedName("pageSize")
        val pageSize: Int = 0,
        @SerializedName("pageNum")
        val pageNum: Int = 0,
): Serializable
