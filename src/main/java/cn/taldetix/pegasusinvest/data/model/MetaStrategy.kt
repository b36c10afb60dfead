/*
 * Wraps the optional pagination block of a strategy response.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * pagination stays null when the block is absent.
 */
data class MetaStrategy(
    @SerializedName("pagination")
    val pagination: PaginationStrategy? = null
) : Serializable
