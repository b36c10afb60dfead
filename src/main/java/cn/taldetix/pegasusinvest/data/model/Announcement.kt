/*
 * Every parameter has a default, so Gson leaves any missing key at its default; the JSON key
 * sendTime fills time.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Announcement(
    @SerializedName("id") val id:String="",
    @SerializedName("title") val title:String="",
    @SerializedName("content") val content:String="",
    @SerializedName("sendTime") val time:String="",
    @SerializedName("status") var status:Int=0,
    var isRead:Boolean=true
):Serializable
