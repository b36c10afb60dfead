/*
 * Runs the confirm action on the positive button only and dismisses the dialog just when it
 * returns true; other buttons do nothing.
 */
package app.common

import android.content.DialogInterface

class ConfirmClickListener(
    private val confirmAction: () -> Boolean
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val validated = confirmAction()
            if (validated) {
                dialog!!.dismiss()
            }
        }
    }
}
