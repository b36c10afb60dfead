/*
 * Handles the update email dialog. On the positive button it checks the address and then the code,
 * and passes both to the view model to update the user's email. A failed check shows a toast and
 * stops.
 */
package app.ui.user.listeners

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import app.network.api.isEmail
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment
import com.lighthorse.tmzt.R

class UpdateEmailDialogClickListener(private val fragment: UserProfileFragment,
                                     private val editText: EditText,
                                     private val codeView: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val email = editText.text.toString()
            val emailCode = codeView.text.toString()
            if (!email.isEmail()) {
                fragment.context?.let { Toast.makeText(it, R.string.hint_input_correct_email, Toast.LENGTH_SHORT).show() }
                // Returning here also skips the dismiss call at the end of this method.
                return
            }
            // Only an empty code is rejected; the code is passed on exactly as typed, without
            // trimming.
            if (emailCode == "") {
                fragment.context?.let { Toast.makeText(it, R.string.login_hint_input_code, Toast.LENGTH_SHORT).show() }
                return
            }
            fragment.viewModel.updateUserEmail(email, emailCode)
        }
        dialog.dismiss()
    }
}
