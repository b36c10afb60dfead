/*
 * Holds strategy paging counters under the same property names as Pagination.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * pageSize reads the key perPage and pageNum reads currentPage, so this JSON shape ends up with
 * the same Kotlin names as Pagination.
 */
data class PaginationStrategy(
        @SerializedName("total")
        val total: Int = 0,
        @SerializedName("totalPage")
        val totalPage: Int = 0,
        @SerializedName("perPage")
        val pageSize: Int = 0,
        @SerializedName("currentPage")
        val pageNum: Int = 0,
): Serializable
