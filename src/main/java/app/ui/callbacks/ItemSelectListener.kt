package app.ui.callbacks

import androidx.recyclerview.widget.RecyclerView

/**
 * Row / dropdown selection callback shared by every list and dropdown: the holder of the row (null
 * when the row has none), the item and its position.
 */
interface ItemSelectListener<in T> {
    /**
     * Declared in T, so a listener of a supertype can serve any item type.
     */
    fun onItemSelected(holder: RecyclerView.ViewHolder?, item: T, position: Int)
}
