package app.ui.user.listeners

import android.content.DialogInterface
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

/**
 * Cancel button of the email dialog: closes it. A running countdown is left alone, since reopening
 * the dialog resumes it from AppHelper's send time.
 */
class EmailDialogCancelListener(private val fragment: UserProfileFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only closes; the fragment is not touched, so a running countdown keeps its state.
        dialog.dismiss()
    }
}
