/*
 * Answers the ValueCallback after the camera helper finishes: a file becomes a single Uri, while a
 * null file sends null to the callback and a code -1 cancel to the picker's pendingResult. The
 * bitmap and loading flag are not used.
 */
package app.common

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import cn.taldetix.pegasusinvest.utils.ImageHelper
import java.io.File

internal class ImageResultCallback(
        private val picker: ImagePicker,
        private val callback: ValueCallback<Array<Uri>>?
) : ImageHelper.CameraCallback {
    override fun onImageReady(bitmap: Bitmap?, imageFile: File?, loading: Boolean) {
        if (imageFile != null && callback != null) {
            callback.onReceiveValue(arrayOf(Uri.fromFile(imageFile)))
        }
        if (imageFile == null) {
            callback?.onReceiveValue(null)
            picker.pendingResult?.dispatchResult(code = -1, msg = "cancel option.")
        }
    }
}
