/*
 * Answers the authorization dialog. Code 0 opens app settings; any other code forwards the stored
 * request code, result code and message to the callback unchanged.
 */
package app.common

import app.ui.callbacks.FragmentCallback

class PermissionResultCallback(
    private val helper: PermissionHelper,
    private val callback: PermissionHelper.PermissionCallback?,
    private val requestCode: Int,
    private val resultCode: Int,
    private val resultMessage: String?
) : FragmentCallback<Any?> {

    override fun onResult(data: Any?, i: Int, message: String?) {
        if (i == 0) PermissionHelper.openAppSettings(helper)
        else callback?.onResult(requestCode, resultCode, resultMessage)
    }

}
