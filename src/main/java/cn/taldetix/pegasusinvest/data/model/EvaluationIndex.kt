package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One evaluation index of a return series (its name and its value as text).
 */
data class EvaluationIndex(
    @SerializedName("name") val name: String = "",
    @SerializedName("value") val value: String = ""
) : Serializable
