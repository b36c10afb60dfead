/*
 * Serves WebFragment's WebView: updates the fragment's progress bar, passes page titles to the
 * host activity when updateActivityTitle is set, and cancels every file chooser. The progress bar
 * is looked up by id on each call, so nothing happens once the fragment has no view.
 */
package app.web.handlers

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import app.common.AppLogger
import app.network.api.parser.PercentParser
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.web.WebFragment
import com.lighthorse.tmzt.R

/**
 * WebChromeClient implement
 */
class WebFragmentChromeClient(private val fragment: WebFragment) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, progress: Int) {
        fragment.view?.findViewById<ProgressBar>(R.id.web_fragment_progressbar)?.let {
            it.progress = progress
            if (progress == 100) it.postDelayed({
                // The bar is looked up again when the delayed hide runs, so a view gone within the
                // 200 ms is skipped.
                fragment.view?.findViewById<ProgressBar>(R.id.web_fragment_progressbar)?.visibility = View.GONE
            }, 200)
            else it.visibility = View.VISIBLE
        }
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        AppLogger.debug.a("web_title=$title")
        AppLogger.debug.a("web_page_url=${view.url}")
        if (!TextUtils.isEmpty(title) && !PercentParser.isPercentDecode(title)) {
            // The host activity is cast to BaseActivity, which it must be for the title to be set.
            if (fragment.updateActivityTitle) (fragment.activity as BaseActivity).setTitleText(title)
        }
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // The embedded page offers no file source: the chooser is cancelled.
        filePathCallback.onReceiveValue(null)
        return true
    }
}
