package app.ui.callbacks.widgets

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import com.lighthorse.tmzt.R

/**
 * The app's confirm/cancel dialog: a title, a message or a custom view, a confirm and an optional
 * cancel button with their texts, colours and (style 1) backgrounds.
 * A button press goes to its listener (positiveListener / negativeListener, else clickListener)
 * with BUTTON_POSITIVE / BUTTON_NEGATIVE; the listener closes the dialog, so a failed check can
 * keep it open. A button without a listener closes it; with autoDismiss the cancel button closes
 * it after its listener has run.
 */
class DialogBuilder(private val context: Context) {
    var title: String? = null
    var message: String? = null
    private var customView: View? = null
    var confirmText: String? = null
    var cancelText: String? = null
    /**
     * 0 keeps the platform colour; any other value is set as a colour int.
     */
    var confirmTextColor: Int = 0
    var cancelTextColor: Int = 0
    var gravity: Int = Gravity.CENTER
    var showCancelButton: Boolean = true
    var cancelable: Boolean = true
    var cancelOnTouchOutside: Boolean = false
    var autoDismiss: Boolean = false
    /** 1: the two buttons get the backgrounds below. */
    var style: Int = 0
    /**
     * These two are used only when style is 1; 0 leaves that button's background alone.
     */
    var cancelBackgroundRes: Int = 0
    var confirmBackgroundRes: Int = 0
    var clickListener: DialogInterface.OnClickListener? = null
    var positiveListener: DialogInterface.OnClickListener? = null
    var negativeListener: DialogInterface.OnClickListener? = null

    /** The confirm colour under its other name. */
    var positiveColor: Int
        get() = confirmTextColor
        set(value) { confirmTextColor = value }

    /** The cancel colour under its other name. */
    var negativeColor: Int
        get() = cancelTextColor
        set(value) { cancelTextColor = value }

    /**
     * JVM names changed because this setter would otherwise clash with autoDismiss's
     * setAutoDismiss.
     */
    var isAutoDismiss: Boolean
        @JvmName("isAutoDismissAlias") get() = autoDismiss
        @JvmName("setAutoDismissAlias") set(value) { autoDismiss = value }

    fun setTitle(@StringRes id: Int) { title = context.getString(id) }

    fun setMessage(@StringRes id: Int) { message = context.getString(id) }

    fun setCustomView(view: View?) { customView = view }

    /**
     * Same as setCustomView; a custom view takes the place of the message.
     */
    fun setView(view: View?) { customView = view }

    fun setConfirmText(@StringRes id: Int) { confirmText = context.getString(id) }

    fun setCancelText(@StringRes id: Int) { cancelText = context.getString(id) }

    fun setPositiveText(@StringRes id: Int) = setConfirmText(id)

    fun setNegativeText(@StringRes id: Int) = setCancelText(id)

    fun show(): AlertDialog {
        val builder = AlertDialog.Builder(context)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        if (customView != null) {
            builder.setView(customView)
        } else if (message != null) {
            // A TextView so the gravity applies to the message.
            val pad = (context.resources.displayMetrics.density * 20 + 0.5f).toInt()
            builder.setView(TextView(context).apply {
                text = message
                gravity = this@DialogBuilder.gravity
                // pad is 20dp rounded to pixels, e.g. 60 at density 3.0; the bottom gets half.
                setPadding(pad, pad, pad, pad / 2)
            })
        }
        // Null here because the platform handler would close the dialog on every press; the real
        // listeners are bound after show().
        builder.setPositiveButton(confirmText ?: context.getString(R.string.btn_confirm), null)
        if (showCancelButton) {
            builder.setNegativeButton(cancelText ?: context.getString(R.string.btn_cancel), null)
        }
        builder.setCancelable(cancelable)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
        // Must come before bindButton: getButton returns null until the dialog has been shown.
        dialog.show()
        bindButton(dialog, DialogInterface.BUTTON_POSITIVE, positiveListener ?: clickListener,
            confirmTextColor, confirmBackgroundRes)
        if (showCancelButton) {
            bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, negativeListener ?: clickListener,
                cancelTextColor, cancelBackgroundRes)
        }
        return dialog
    }

    private fun bindButton(dialog: AlertDialog, which: Int, listener: DialogInterface.OnClickListener?,
                           color: Int, backgroundRes: Int) {
        val button: Button = dialog.getButton(which) ?: return
        if (color != 0) button.setTextColor(color)
        if (style == 1 && backgroundRes != 0) button.setBackgroundResource(backgroundRes)
        // With this listener in place, the dialog closes only where this code or the listener
        // dismisses it.
        button.setOnClickListener {
            if (listener == null) {
                dialog.dismiss()
            } else {
                listener.onClick(dialog, which)
                // autoDismiss applies to the cancel button only; confirm leaves closing to its
                // listener.
                if (autoDismiss && which == DialogInterface.BUTTON_NEGATIVE) dialog.dismiss()
            }
        }
    }
}
