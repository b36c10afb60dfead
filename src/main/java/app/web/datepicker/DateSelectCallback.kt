/*
 * Relays a picked date as a local broadcast with action "web_select_date" and extra "date", sent
 * through the presenter's context; code and message are ignored.
 */
package app.web.datepicker

import android.content.Intent
import app.common.AppHelper
import app.ui.callbacks.FragmentCallback

internal class DateSelectCallback(private val presenter: WebCommandPresenter) : FragmentCallback<String> {

    override fun onResult(date: String?, code: Int, msg: String?) {

        val intent = Intent("web_select_date")
        intent.putExtra("date", date)
        AppHelper.sendLocalBroadcast(presenter.context, intent)
    }
}
