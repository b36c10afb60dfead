/*
 * Holds a page of announcements, with the JSON key list filling announceList; either field stays
 * null when its key is absent.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AnnouncementResult(
    @SerializedName("pagination") val pagination: Pagination? = null,
    @SerializedName("list") val announceList: List<Announcement>? = null
):Serializable
