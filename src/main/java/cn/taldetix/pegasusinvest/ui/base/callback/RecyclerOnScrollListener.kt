/*
 * Calls onLoadMore when a RecyclerView comes to rest with its last item in view. On each scroll,
 * onScrolled records the highest visible adapter position in lastVisiblePosition.
 * onScrollStateChanged reads that stored value when the state changes, so the check depends on a
 * scroll having been reported first.
 */
package cn.taldetix.pegasusinvest.ui.base.callback

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class RecyclerOnScrollListener : RecyclerView.OnScrollListener() {
    private var lastVisiblePosition = 0
    private var lastPositions: IntArray? = null

    override fun onScrollStateChanged(recyclerView: RecyclerView, currentScrollState: Int) {
        super.onScrollStateChanged(recyclerView, currentScrollState)
        val layoutManager = recyclerView.layoutManager
        val visibleItemCount = layoutManager!!.childCount
        // totalItemCount holds the last index, so with 20 items the load fires once
        // lastVisiblePosition reaches 19. An empty list gives -1 here, but a visibleItemCount of 0
        // blocks the call.
        val totalItemCount = layoutManager.itemCount - 1
        if ((visibleItemCount > 0 && currentScrollState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition >= totalItemCount)) {
            onLoadMore(recyclerView)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager
        when (layoutManager) {
            is LinearLayoutManager -> {
                val linearManager = layoutManager
                lastVisiblePosition = linearManager.findLastVisibleItemPosition()
                var firstVisibleItem = linearManager.findFirstVisibleItemPosition()
            }
            is GridLayoutManager -> {
                val gridManager = layoutManager
                lastVisiblePosition = gridManager.findLastVisibleItemPosition()
                var firstVisibleItem = gridManager.findFirstVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                val staggeredLayoutManager = layoutManager
                // The array is sized once to the span count and reused on later scrolls.
                if (lastPositions == null) {
                    lastPositions = IntArray(staggeredLayoutManager.spanCount)
                }
                staggeredLayoutManager.findLastVisibleItemPositions(lastPositions)
                // If the spans report positions 17 and 18, the larger one, 18, becomes
                // lastVisiblePosition.
                var max = lastPositions!![0]
                for (value in lastPositions!!) {
                    if (value > max) {
                        max = value
                    }
                }
                lastVisiblePosition = max
            }
        }
    }

    abstract fun onLoadMore(recyclerView: View)
}
