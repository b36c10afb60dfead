package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

/**
 * Counts of unread system messages and notices.
 */
data class UnReadResult(
    @SerializedName("unReadMsgCount") val unReadMsgCount: Int = 0,
    @SerializedName("unReadNoticeCount") val unReadNoticeCount: Int = 0
)
