package app.lib.core.ui.callbacks

import android.content.DialogInterface
import android.os.Bundle
import app.common.AppHelper
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import cn.taldetix.pegasusinvest.ui.login.RegisterActivity

/**
 * Buttons of the login screen's "account not bound" (777) dialog: confirm goes on to register,
 * carrying the WeChat login info when there is one; either button closes the dialog.
 */
class ConfirmDialogListener(private val activity: LoginActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Dismissed first, whichever button was pressed.
        dialog.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val extras = Bundle()
            // With no WeChat info the bundle stays empty, and registering starts without a
            // prefilled account.
            AppHelper.wxLoginInfo?.let { extras.putSerializable("data_object", it) }
            // The login screen stays open under the register screen.
            BaseActivity.start(activity, extras = extras, cls = RegisterActivity::class.java)
        }
    }
}
