package app.ui.callbacks.widgets

import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ItemSelectListener
import cn.taldetix.pegasusinvest.ui.base.widget.DropdownPopWindow

/**
 * Passes a row chosen in the dropdown's list on to the popup's own listener and closes the popup.
 */
class DropdownSelectionRelay(private val popup: DropdownPopWindow) : ItemSelectListener<String> {
    override fun onItemSelected(holder: RecyclerView.ViewHolder?, item: String, position: Int) {
        popup.selectListener?.onItemSelected(holder, item, position)
        // The popup closes after its listener runs, and also when no listener is set.
        popup.dismiss()
    }
}
