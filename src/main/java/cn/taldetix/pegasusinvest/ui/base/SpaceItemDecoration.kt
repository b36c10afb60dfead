/*
 * Gives each RecyclerView item fixed offsets from the constructor values, and under a
 * GridLayoutManager sets the right offset to zero for items whose position falls in the last span.
 */
package cn.taldetix.pegasusinvest.ui.base

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration @JvmOverloads constructor(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) : RecyclerView.ItemDecoration() {
    private val offsets: Rect

    init {
        offsets = Rect(left, top, right, bottom)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = offsets.left
        outRect.top = offsets.top
        outRect.right = offsets.right
        outRect.bottom = offsets.bottom

        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val currentPosition = parent.getChildAdapterPosition(view)
            val spanCount = layoutManager.spanCount
            // With spanCount 3, positions 2, 5 and 8 leave remainder 2 and lose their right
            // offset.
            if (currentPosition % layoutManager.spanCount == spanCount - 1) {
                outRect.right = 0
            }
        }
    }
}
