package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The logged-in user. cusAuthStatus: 1 not verified, 2 authorised, 3 rejected, 4 under review.
 * thirdPartyNickName and headImgUrl are the bound WeChat account's (empty: none bound).
 */
data class UserInfo(
    @SerializedName("mobile") val mobile: String = "",
    @SerializedName("nickName") val nickName: String = "",
    @SerializedName("email") val email: String? = null,
    @SerializedName("thirdPartyNickName") val thirdPartyNickName: String? = null,
    @SerializedName("headImgUrl") val headImgUrl: String? = null,
    @SerializedName("cusAuthStatus") val cusAuthStatus: Int = 0
) : Serializable
