/*
 * Logs the user out when the positive button is pressed. It asks the view model to log out, clears
 * the saved session code and broadcasts a go-to-login action. It then starts LoginActivity with
 * is_logout set to true and finishes the current activity. Any button dismisses the dialog.
 */
package app.ui.user.listeners

import android.content.DialogInterface
import android.os.Bundle
import app.common.AppHelper
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

class LogoutDialogClickListener(private val fragment: UserProfileFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.viewModel.logout()
            AppHelper.instance.saveSessionCode(fragment.requireContext(), "")
            AppHelper.instance.sendLocalBroadcastAction(fragment.requireContext(), "broadcast.goto.login")

            val bundle = Bundle().apply { putBoolean("is_logout", true) }
            BaseActivity.start(fragment.requireContext(), false, bundle, LoginActivity::class.java)
            // Finishing after the start call removes the current activity from the back stack, so
            // Back does not return to it.
            fragment.requireActivity().finish()
        }
        dialog.dismiss()
    }
}
