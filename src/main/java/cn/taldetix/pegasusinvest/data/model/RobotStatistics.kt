/*
 * Gson-mapped, serializable statistics record: cumulative return, optional evaluation items and a
 * reassignable list of return details.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RobotStatistics(
    @SerializedName("cumReturn")
    val cumReturn: Double = 0.0,
    @SerializedName("items")
    val items: List<EvaluationIndex>?,
    @SerializedName("detail")
    var detail: List<ReturnDetail>
) : Serializable
