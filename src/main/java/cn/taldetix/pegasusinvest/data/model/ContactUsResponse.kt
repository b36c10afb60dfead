package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

/**
 * Customer service: phone number, WeChat service account and the URL of its QR code.
 */
data class ContactUsResponse(
    @SerializedName("phone") val phone: String = "",
    @SerializedName("wechatUserName") val wechatUserName: String = "",
    @SerializedName("qrCodeUrl") val qrCodeUrl: String = ""
)
