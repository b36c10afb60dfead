package cn.taldetix.pegasusinvest.data.model

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

/**
 * An uploaded file: the id the server gave it, and the picture shown for it on the screen
 * (kept locally, never sent or parsed).
 */
data class UploadResponse(@SerializedName("id") val id: String = "") {
    @Transient
    var bitmap: Bitmap? = null
}
