package app.lib.core.ui.callbacks

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

/**
 * Buttons of the first-launch privacy dialog: agreeing remembers it (sp_data/is_privacy_show), so
 * the dialog is not shown again; refusing closes the screen.
 */
class PrivacyDialogListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // apply() writes in the background. Storing false makes the privacy check skip the
            // dialog on later launches.
            activity.getSharedPreferences("sp_data", Context.MODE_PRIVATE).edit()
                .putBoolean("is_privacy_show", false).apply()
            dialog.dismiss()
        } else {
            // Dismissed before finish, so the dialog window does not outlive its activity.
            dialog.dismiss()
            activity.finish()
        }
    }
}
