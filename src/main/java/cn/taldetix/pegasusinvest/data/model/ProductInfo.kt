/*
 * Pairs a product's holding data, read from the JSON key userInfo, with its profile; either part
 * may be null.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProductInfo(@SerializedName("userInfo") var assetInfo: ProductAsset?,
                       @SerializedName("productInfo") val profile: ProductProfile?) : Serializable
