package app.ui.callbacks.widgets

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

/**
 * The views of a progress dialog with one button (the upgrade download): the progress bar, the
 * button and what its click does. While not enabled (a forced upgrade) the button does nothing.
 */
class LoadingButtonHolder(val context: Context) {
    /**
     * Read by ClickForwarder on each click, so it can change while the dialog is shown.
     */
    var isEnabled: Boolean = true
    var progressBar: ProgressBar? = null
    var button: Button? = null
    var clickListener: View.OnClickListener? = null
}
