/*
 * Answers the ValueCallback with the recorded video file as a single Uri, or with null when no
 * file came back. In the null case the picker's pendingResult also gets code -1 as a cancel.
 */
package app.common

import android.net.Uri
import android.webkit.ValueCallback
import cn.taldetix.pegasusinvest.utils.ImageHelper
import java.io.File

internal class ImageFileCallback(
        private val picker: ImagePicker,
        private val callback: ValueCallback<Array<Uri>>?
) : ImageHelper.VideoCallback {
    override fun onVideoResult(videoFile: File?) {
        if (callback != null) {
            val results: Array<Uri>? = if (videoFile != null) arrayOf(Uri.fromFile(videoFile)) else null
            callback.onReceiveValue(results)
        }
        if (videoFile == null) {
            picker.pendingResult?.dispatchResult(code = -1, msg = "cancel option.")
        }
    }
}
