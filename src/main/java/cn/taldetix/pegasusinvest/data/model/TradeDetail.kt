/*
 * Gson-parsed, serializable trade record mapping the server's short keys such as openclose, pname
 * and avgprice onto readable Kotlin names.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * type has no default, so there is no no-argument constructor and the other defaults apply only
 * when built from Kotlin; price keeps avgprice as text.
 */
data class TradeDetail(
        @SerializedName("openclose") val type: Int,
        @SerializedName("pname") val pName: String? = "",
        @SerializedName("productName") val productName: String = "",
        @SerializedName("stockacc") val stockAcc: String = "",
        @SerializedName("strType") val strType: String = "",
        @SerializedName("strId") val strId: String = "",
        @SerializedName("strname") val strName: String = "",
        @SerializedName("symbol") val symbol: String = "",
        @SerializedName("name") val stockName: String = "",
        @SerializedName("createdTime") val time: String = "",
        @SerializedName("filledQty") val filledQty: Int = 0,
        @SerializedName("avgprice") val price: String = ""
) : Serializable
