package app.ui.user.listeners

import android.content.DialogInterface
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

/**
 * Cancel button of the identity-authorisation dialog: closes it; the next protocol result builds a
 * fresh form.
 */
class AuthCancelListener(private val fragment: UserProfileFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Cleared so the next protocol result builds a new form instead of reusing this one.
        fragment.authDialog = null
    }
}
