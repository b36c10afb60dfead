package app.lib.core.ui.callbacks

import android.content.Context
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import com.lighthorse.tmzt.R

/**
 * The privacy-policy link in the privacy dialog: opens the policy page read-only (a key_from
 * hides the agree buttons), as the user centre does.
 */
class PrivacyLinkSpan(private val context: Context) : ClickableSpan() {
    override fun onClick(widget: View) {
        // The key_from value "dialog" keeps the agree buttons off the opened page.
        val args = Bundle()
        args.putString("key_from", "dialog")
        args.putString("pageTitle", context.getString(R.string.privacy_dialog_title))
        // The address is fetched on each click, so it follows the current server setting.
        args.putString("key_url", ServerManager.getPrivacyUrl())
        FunctionActivity.launchWithFlag(context, 18, args)
    }
}
