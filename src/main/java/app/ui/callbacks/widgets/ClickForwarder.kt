package app.ui.callbacks.widgets

import android.view.View

/**
 * Forwards a click on the holder's button to the holder's click listener while it is enabled.
 */
class ClickForwarder(private val holder: LoadingButtonHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // While disabled the click is dropped, not delivered later.
        if (holder.isEnabled) {
            holder.clickListener?.onClick(v)
        }
    }
}
