/*
 * `RecyclerView` decoration that paints solid-color dividers between the items of a linear list.
 * The color is resolved from a theme attribute at construction, falling back to dark gray, and the
 * thickness comes from a dimension resource. `getItemOffsets` reserves that thickness after every
 * item, on the right for horizontal lists and at the bottom otherwise, and `onDraw` fills that gap
 * with the color.
 */
package cn.taldetix.pegasusinvest.ui.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

class LinearLayoutColorDivider(
    context: Context, @AttrRes color: Int, @DimenRes size: Int, orientation: Int
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable

    private val dividerSize: Int

    private val orientation: Int

    init {
        // One-element array, so `colors[0]` is the resolved color, or `DKGRAY` when the attribute
        // holds none.
        val attrs = intArrayOf(color)
        val ta = context?.obtainStyledAttributes(attrs)
        val colors = IntArray(attrs.size) { i ->
            ta?.getColor(i, Color.DKGRAY) ?: Color.DKGRAY
        }
        ta?.recycle()
        this.divider = ColorDrawable(colors[0])
        dividerSize = context.resources.getDimensionPixelSize(size)
        this.orientation = orientation
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Any value other than `LinearLayout.HORIZONTAL` is treated as vertical.
        if (orientation == LinearLayout.HORIZONTAL) {
            outRect.set(0, 0, dividerSize, 0)
        } else {
            outRect.set(0, 0, 0, dividerSize)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == LinearLayout.HORIZONTAL) {
            val top = 0 + parent.paddingTop
            val bottom = parent.height - (0 + parent.paddingBottom)
            // The last attached child is skipped, and with zero or one child the loop does not
            // run; for example, 5 visible children get dividers after the first 4.
            val childCount = parent.childCount - 1
            for (i in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                // Starts at the child's right edge plus its margin; for example, right 200, margin
                // 8 and size 2 fill columns 208 to 210.
                val left: Int = child.right + params.rightMargin + 0
                val right = left + dividerSize + 0
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        } else {
            // Vertical dividers span the parent's width inside its left and right padding.
            val left = 0 + parent.paddingLeft
            val right = parent.width - (0 + parent.paddingRight)
            val childCount = parent.childCount - 1
            for (i in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                val top: Int = child.bottom + params.bottomMargin + 0
                val bottom = top + dividerSize + 0
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        }
    }
}
