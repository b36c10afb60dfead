/*
 * Turns the activity result of an image pick into an array of Uris for the ValueCallback. When the
 * result is not RESULT_OK, it also tells the picker's pendingResult that the pick was cancelled.
 * Image results from the helper are ignored.
 */
package app.common

import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import cn.taldetix.pegasusinvest.utils.ImageHelper
import java.io.File

internal class ActivityResultListener(
        private val picker: ImagePicker,
        private val callback: ValueCallback<Array<Uri>>?
) : ImageHelper.ResultListener {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callback?.onReceiveValue(
                if (resultCode == RESULT_OK && data != null) {
                    val dataString: String? = data.dataString
                    val clipData: ClipData? = data.clipData

                    var results: Array<Uri>? = null
                    if (clipData != null) {
                        val list = ArrayList<Uri>()
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            list.add(item.uri)
                        }
                        results = list.toTypedArray()
                    }
                    // dataString wins over clipData: with both set, the result is one Uri from
                    // dataString, while three clip items alone give those three Uris.
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                    results
                } else null
        )
        if (resultCode != RESULT_OK) {
            picker.pendingResult?.dispatchResult(code = -1, msg = "cancel option.")
        }
    }

    override fun onImageResult(bitmap: Bitmap?, imageFile: File?, loading: Boolean) {
        // do nothing.
    }
}
