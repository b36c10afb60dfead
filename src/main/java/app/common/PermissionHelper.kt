/*
 * Groups permission helpers around one activity: a runtime request, a two-button authorization
 * dialog, and a shortcut to this app's system details settings. The dialog hands the user's choice
 * to a FragmentCallback as code 0 for confirm or -1 with message "cancel" for any other button.
 * Callbacks such as OverlayPermissionCallback and PermissionResultCallback then decide whether to
 * open settings or report back through PermissionCallback.
 */
package app.common

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import app.ui.callbacks.FragmentCallback
import app.ui.callbacks.widgets.DialogBuilder
import com.lighthorse.tmzt.R

class PermissionHelper(val activity: Activity) {

    /**
     * Requests a single permission; the outcome arrives in the activity's
     * onRequestPermissionsResult under requestCode.
     */
    fun requestPermissions(requestCode: Int, permission: String) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }


    fun showAuthorizationDialog(message: String?, callback: FragmentCallback<Any>?) {
        val builder = DialogBuilder(activity)
        builder.title = "授权提示"
        builder.message = message
        builder.cancelTextColor = activity.resources.getColor(R.color.stock_red)
        builder.confirmTextColor = activity.resources.getColor(R.color.white)
        builder.style = 1
        builder.cancelBackgroundRes = R.drawable.sdk_bg_left_bottom_corner_shape
        builder.confirmBackgroundRes = R.drawable.sdk_bg_right_bottom_corner_shape
        builder.confirmText = "去授权"
        builder.cancelText = "取消"
        builder.clickListener = DialogInterface.OnClickListener { dialogInterface, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // With no callback, confirming opens app settings directly.
                callback?.onResult(null, 0, "")
                        ?: openAppSettings(this@PermissionHelper)
            } else {
                callback?.onResult(null, -1, "cancel")
            }
            // Either button closes the dialog, after the callback has run.
            dialogInterface.cancel()
        }
        builder.show()
    }


    companion object {
        @JvmStatic
        fun openAppSettings(helper: PermissionHelper) {
            with(helper.activity) {
                startActivity(Intent().apply {
                    // FLAG_ACTIVITY_NEW_TASK opens the settings screen as a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // A package URI with this app's package name selects its own details page.
                    data = Uri.fromParts("package", packageName, null)
                })
            }
        }

    }

    /**
     * Receives the final permission outcome; OverlayPermissionCallback passes -1 as resultCode
     * when the user declines.
     */
    interface PermissionCallback {
        fun onResult(requestCode: Int, resultCode: Int, resultMessage: String?)
    }
}
