/*
 * On click, marks the upgrade download as cancelled, interrupts and clears its thread, and
 * dismisses its dialog.
 */
package app.common

import android.app.AlertDialog
import android.view.View
import cn.taldetix.pegasusinvest.utils.UpgradeDownloadingHandler

class UpgradeCancelListener(private val downloadHandler: UpgradeDownloadingHandler) : View.OnClickListener {
    override fun onClick(v: View) {
        downloadHandler.cancelled = true
        downloadHandler.downloadThread?.interrupt()
        downloadHandler.downloadThread = null
        downloadHandler.alertDialog?.dismiss()
    }
}
