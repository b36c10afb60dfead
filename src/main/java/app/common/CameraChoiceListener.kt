/*
 * Routes the chooser dialog's selection: item 0 picks from the gallery, and any other item takes a
 * photo once the CAMERA permission is held.
 */
package app.common

import android.Manifest
import android.content.DialogInterface
import android.net.Uri
import android.webkit.ValueCallback
import androidx.core.app.ActivityCompat

// 0：从相册选择；其他：拍照（需要相机权限）
internal class CameraChoiceListener(
        private val picker: ImagePicker,
        private val callback: ValueCallback<Array<Uri>>?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == 0) {
            ImagePicker.dispatchChoice(picker, callback, 0)
            return
        }

        if (PermissionChecker.hasPermission(picker.activity, Manifest.permission.CAMERA)) {
            ImagePicker.dispatchChoice(picker, callback, 1)
        } else {
            // Without the permission it only requests CAMERA with request code 1, and the callback
            // gets no value on this path.
            ActivityCompat.requestPermissions(picker.activity, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }
}
