/*
 * Ignores the result value, index and text, and only sends deselectPhoto to the page with no
 * payload.
 */
package app.web.handlers

import app.ui.callbacks.FragmentCallback
import cn.taldetix.pegasusinvest.ui.web.WebActivity

class PhotoDeselectCallback(private val activity: WebActivity) : FragmentCallback<Any> {

    override fun onResult(value: Any?, index: Int, text: String?) {
        activity.sendToJs("deselectPhoto", null)
    }
}
