/*
 * Runs the upgrade download: unless the thread is already interrupted, it logs the URL and file
 * name, resets the cancel flag and downloads from remoteUrl.
 */
package app.common

import cn.taldetix.pegasusinvest.utils.UpgradeDownloadingHandler

class UpgradeDownloadTask(
    private val downloadHandler: UpgradeDownloadingHandler
) : Runnable {

    override fun run() {
        // Thread.interrupted also clears the interrupt flag.
        if (!Thread.interrupted()) {
            with(AppLogger.debug) {
                i("Upgrade", "url=" + downloadHandler.remoteUrl)
                i("Upgrade", "fileName=" + downloadHandler.fileName)
            }
            downloadHandler.cancelled = false
            // Throws if remoteUrl was never set.
            downloadHandler.downloadFile(downloadHandler.remoteUrl!!)
        }
    }

}
