/*
 * When the fragment allows the action, checks the typed email. It then either shows a
 * correct-email toast or asks the view model to send a code to that address.
 */
package app.ui.user.listeners

import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.network.api.isEmail
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment
import com.lighthorse.tmzt.R

class SendEmailCodeClickListener(private val fragment: UserProfileFragment,
                                 private val editText: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.canPerformAction()) {
            val email = editText.text.toString()
            // An invalid address ends the click here and no code is sent; the toast is skipped
            // when the fragment has no context.
            if (!email.isEmail()) {
                fragment.context?.let { Toast.makeText(it, R.string.hint_input_correct_email, Toast.LENGTH_SHORT).show() }
                return
            }
            fragment.viewModel.sendCodeToEmail(email)
        }
    }
}
