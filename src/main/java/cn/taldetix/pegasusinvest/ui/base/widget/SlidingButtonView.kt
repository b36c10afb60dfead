/*
 * A horizontally scrolling row hides a delete button (tv_rm_delete) past its right edge and lets a
 * swipe reveal it. onMeasure finds the button once, and onLayout resets the scroll to closed and
 * records the button's width whenever the layout changes. When the finger lifts, onTouchEvent
 * snaps the row open or closed. A SlidingListener hears about every down and move event and about
 * each snap to open.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.lighthorse.tmzt.R

class SlidingButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {
    private var deleteButton: TextView? = null
    private var buttonWidth = 0
    private var listener: SlidingListener? = null
    var isOpen = false
    private var isInitialized = false
    /**
     * 删除item
     * 获取item的滑动状态
     */
    interface SlidingListener {
        fun onSlideStart(view: SlidingButtonView)
        fun onSlideOpened(view: View)
    }

    init {
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * This runs after onMeasure has found deleteButton, and any layout change closes the row
     * again.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            //隐藏自定义布局，移动到左边界
            scrollTo(0, 0)
            buttonWidth = deleteButton!!.width
        }
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!isInitialized) {
            deleteButton = findViewById<View>(R.id.tv_rm_delete) as TextView
            isInitialized = true
        }
    }
    /**
     * Snap rule: with a 160-pixel button, releasing at scrollX 80 opens to 160, and releasing at
     * 79 closes to 0. Up and cancel return true without reaching the scroll view's own release
     * handling.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                listener?.onSlideStart(this)
                return super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    //移动距离超过buttonWidth/2
                if (scrollX >= buttonWidth / 2) {
                    //向右滑，显示自定义布局
                    smoothScrollTo(buttonWidth, 0)
                    isOpen = true
                    if (listener != null) {
                        listener!!.onSlideOpened(this)
                    }
                } else {//向左滑，隐藏自定义布局
                    smoothScrollTo(0, 0)
                    isOpen = false
                }
                return true
            }
        }
        return super.onTouchEvent(ev)
    }
    fun setSlidingButtonListener(listener: SlidingListener) {
        this.listener = listener
    }
}
