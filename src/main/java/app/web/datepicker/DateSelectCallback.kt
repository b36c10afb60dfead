package app.web.datepicker

import android.content.Intent
import app.common.AppHelper
import app.ui.callbacks.FragmentCallback

internal class DateSelectCallback(private val presenter: WebCommandPresenter) : FragmentCallback<Any> {

    override fun onResult(obj: Any?, i: Int, str: String?) {
        val str2 = obj as String?

        val intent = Intent("web_select_date")
        intent.putExtra("date", str2)
        AppHelper.sendLocalBroadcast(presenter.context, intent)
    }
}
