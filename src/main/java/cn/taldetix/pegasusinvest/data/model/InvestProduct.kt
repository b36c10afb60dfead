package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A product the user holds: name is for display, productName the real name sent to the server.
 */
data class InvestProduct(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("productName") val productName: String = ""
) : Serializable
