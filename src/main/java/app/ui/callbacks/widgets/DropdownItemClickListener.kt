package app.ui.callbacks.widgets

import android.view.View
import cn.taldetix.pegasusinvest.ui.base.widget.DropdownPopWindow

/**
 * Click on a dropdown row: reports the row's text and position to the adapter's listener.
 */
internal class DropdownItemClickListener(
    private val adapter: DropdownPopWindow.DropDownAdapter,
    private val holder: DropdownPopWindow.DropDownAdapter.MyViewHolder,
    private val text: String,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Text and position are the ones captured when this listener was built; without a listener
        // nothing happens.
        adapter.selectListener?.onItemSelected(holder, text, position)
    }
}
