package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 成份股
 */
data class ComposeMember(
    @SerializedName("id") var id:String="",
    @SerializedName("robotId") var robotId:Int=0,
    @SerializedName("name") var name:String,
    @SerializedName("number") var number:Int=0,
    @SerializedName("percent") var percent:Double
):Serializable
