/*
 * Holds one live-stream entry read from JSON by Gson, and is Serializable so it can be passed
 * whole between components.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so a key missing from the JSON keeps its default; isOnLive has no
 * SerializedName and is read from the key isOnLive.
 */
data class LiveItem(
        @SerializedName("id")
        val id: Int = 0,
        @SerializedName("title")
        val title: String = "",
        @SerializedName("img")
        val img: String = "",
        @SerializedName("intro")
        val intro: String = "",
        @SerializedName("startTime")
        val startTime: String = "",
        @SerializedName("createTime")
        val createTime: String = "",
        @SerializedName("showCount")
        val showCount: Int = 0,
        @SerializedName("likeCount")
        val likeCount: Int = 0,
        @SerializedName("moduleType")
        val moduleType: Int = 0,
        val isOnLive: Boolean = true,
): Serializable
