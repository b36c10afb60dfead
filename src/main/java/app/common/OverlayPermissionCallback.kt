/*
 * Handles the answer from the authorization dialog. On confirm (code 0) it opens the system screen
 * for drawing over other apps when that permission is missing, and the app's details settings
 * otherwise. Any other code reports result -1 to the callback under the stored request code.
 */
package app.common

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import app.ui.callbacks.FragmentCallback

class OverlayPermissionCallback(
    private val helper: PermissionHelper,
    private val callback: PermissionHelper.PermissionCallback?,
    private val requestCode: Int
) : FragmentCallback<Any> {


    @RequiresApi(Build.VERSION_CODES.M)
    override fun onResult(data: Any?, code: Int, message: String?) {

        if (code == 0) {

            if (Build.VERSION.SDK_INT >= 23) {
                // canDrawOverlays exists only from API 23; if the permission is already granted,
                // the user is sent to app settings instead.
                if (!Settings.canDrawOverlays(helper.activity)) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package${':'}" + helper.activity.packageName)
                    )
                    // The result comes back to the activity's onActivityResult under request code
                    // 10, not the stored requestCode.
                    helper.activity.startActivityForResult(intent, 10)

                } else PermissionHelper.openAppSettings(helper)
            } else PermissionHelper.openAppSettings(helper)
        } else {
            callback?.onResult(requestCode, -1, Manifest.permission.CALL_PHONE)
        }
    }
}
