/*
 * Forwards positive-button clicks to the optional view listener with a null view, then dismisses
 * the dialog for every button.
 */
package app.common

import android.content.DialogInterface
import android.view.View

class DialogClickListener(
    private val clickListener: View.OnClickListener?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            clickListener?.onClick(null)
        }
        dialog!!.dismiss()
    }
}
