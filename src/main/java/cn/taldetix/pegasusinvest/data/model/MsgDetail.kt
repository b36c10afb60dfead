/*
 * Holds one message's text, send time and attached files.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON key sendTime becomes time and fileInfoList becomes fileList, which is mutable and may
 * be null.
 */
data class MsgDetail(
        @SerializedName("title")
        val title: String = "",
        @SerializedName("content")
        val content: String = "",
        @SerializedName("sendTime")
        val time: String = "",
        @SerializedName("fileInfoList")
        var fileList: List<AttachmentItem>?
): Serializable
