/*
 * Holds one attachment: the JSON key originalName fills name and path fills url, and both stay
 * empty when absent.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AttachmentItem(
    @SerializedName("originalName") val name:String="",
    @SerializedName("path") val url:String="",
):Serializable
