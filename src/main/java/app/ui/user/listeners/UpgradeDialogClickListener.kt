/*
 * On confirm, creates an upgrade download handler for the APK URL and stores it on the fragment.
 * If storage write permission is already held, the handler starts at once. Otherwise the
 * permission is requested and the stored handler is left unstarted. The dialog is dismissed for
 * any button.
 */
package app.ui.user.listeners

import android.Manifest
import android.content.DialogInterface
import app.common.PermissionChecker
import cn.taldetix.pegasusinvest.ui.user.UserFragment
import cn.taldetix.pegasusinvest.utils.UpgradeDownloadingHandler

class UpgradeDialogClickListener(private val fragment: UserFragment, private val apkUrl: String, private val forceUpdate: Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The handler is stored on the fragment even when it is not started here.
            fragment.upgradeHandler = UpgradeDownloadingHandler(fragment.requireContext(), apkUrl, forceUpdate)
            val granted = if (!PermissionChecker.hasPermission(fragment.requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 976: request code of the storage permission request
                fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 976)
                false
            } else {
                true
            }
            if (granted) {
                fragment.upgradeHandler?.start()
            }
        }
        dialogInterface.dismiss()
    }
}
