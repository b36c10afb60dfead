package cn.taldetix.pegasusinvest.jsbridge

import android.graphics.Bitmap
import android.webkit.WebView

/**
 * Lets the owner of a BridgeWebView take over a navigation when it starts (true = handled, not loaded).
 */
interface IWebClientInterceptHandler {
    /**
     * True also stops the load and skips the bridge reset for that page.
     */
    fun interceptOnPageStarted(view: WebView, url: String?, favicon: Bitmap?): Boolean
}
