package app.web.handlers

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebView
import app.common.AppHelper
import cn.taldetix.pegasusinvest.jsbridge.IWebClientInterceptHandler

// 处理电话url --tel://
class TelInterceptHandler (private val activity: Activity): IWebClientInterceptHandler {
    override fun interceptOnPageStarted(view: WebView, url: String?, favicon: Bitmap?): Boolean {
        url?.takeIf { it.isNotEmpty() && it.toLowerCase().startsWith("tel://") }?.let {
            AppHelper.instance.callPhone(activity, it)
            return true
        }
        return false
    }
}
