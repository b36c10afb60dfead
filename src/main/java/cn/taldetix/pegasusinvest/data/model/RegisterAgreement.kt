/*
 * Carries agreement names and URLs, filled by Gson from the JSON keys named in each annotation.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Some property names differ from their JSON keys: registerAgreementUrl fills h5Url and
 * registerAgreementUrl02 fills agreementUrl, so renaming a property must leave its annotation
 * unchanged.
 */
data class RegisterAgreement(
    @SerializedName("nameList")
    val nameList: List<String>? = mutableListOf(),
    @SerializedName("registerAgreementUrl")
    val h5Url: String = "",
    @SerializedName("authAgreementUrl")
    val authH5Url: String = "",
    @SerializedName("privacyAgreementUrl")
    val privacyAgreementUrl: String = "",
    @SerializedName("registerAgreementUrl02")
    val agreementUrl: String = "",
):Serializable
