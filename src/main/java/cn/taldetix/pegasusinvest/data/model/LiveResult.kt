/*
 * Holds one page of live items together with the paging counts that came with it.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Unlike the counters, list has no default and is nullable, so callers must handle null as well as
 * an empty list.
 */
data class LiveResult(
        @SerializedName("totalCount")
        val totalCount: Int = 0,
        @SerializedName("pageSize")
        val pageSize: Int = 0,
        @SerializedName("totalPage")
        val totalPage: Int = 0,
        @SerializedName("currPage")
        val currPage: Int = 0,
        @SerializedName("list")
        val list: List<LiveItem>?,
): Serializable
