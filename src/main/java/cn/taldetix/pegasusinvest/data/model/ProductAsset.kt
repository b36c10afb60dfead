package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * updateTime 申请日期
 * share 份额
 * asset 净值
 */
data class ProductAsset(
                         @SerializedName("share") val share: Double = 0.0,
                         @SerializedName("asset") val asset: Double = 0.0,
                         @SerializedName("updateTime") var updateTime: String ="") : Serializable
