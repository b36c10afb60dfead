/*
 * Gson-mapped, serializable record of an agreement, a protocol list read from the
 * registerAgreements key, and live URL and page strings.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class StaticAddress(
    @SerializedName("agreement")
    val registerAgreement: RegisterAgreement?,
    @SerializedName("registerAgreements")
    val protocolList: List<ProtocolResponse> ? = ArrayList(),
    @SerializedName("liveUrl")
    val liveUrl: String = "",
    @SerializedName("livePage")
    val livePage: String = "",
): Serializable
