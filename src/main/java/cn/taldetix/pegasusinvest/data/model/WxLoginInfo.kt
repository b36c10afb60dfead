/*
 * Holds login profile fields parsed by Gson.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The SerializedName keys map the response's lower-case names, such as headimgurl, onto camel-case
 * properties; absent keys stay empty strings.
 */
data class WxLoginInfo(
    @SerializedName("openid")
    val openId: String = "",
    @SerializedName("nickname")
    val nickName: String = "",
    @SerializedName("headimgurl")
    val headImgUrl: String = "",
    @SerializedName("unionid")
    val unionId: String = ""
) : Serializable
