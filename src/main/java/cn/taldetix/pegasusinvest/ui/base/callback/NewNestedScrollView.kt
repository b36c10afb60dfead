/*
 * Reports when scrolling reaches the bottom and when it has paused, and keeps mostly sideways
 * drags away from its parent. Each scroll change saves the new top and reposts this Runnable 50 ms
 * ahead, so run() calls onScrollIdle only after 50 ms without a scroll. When the viewport bottom
 * equals the last child's bottom, onScrollBottom is called at once.
 */
package cn.taldetix.pegasusinvest.ui.base.callback

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.widget.NestedScrollView

class NewNestedScrollView : NestedScrollView, Runnable {
    private var lastScrollTop: Int = 0

    interface OnScrollBottomListener {
        fun onScrollBottom(v: View?, l: Int, t: Int, oldl: Int, oldt: Int)

        fun onScrollIdle(v: View?, scrollTop: Int)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyles: Int) : super(context, attrs, defStyles)

    var onScrollBottomListener: OnScrollBottomListener? = null

    private var downX = 0f

    private var downY = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val distanceX = Math.abs(ev.x - downX)
                val distanceY = Math.abs(ev.y - downY)
                //这里左右滚动时，有了垂直方向滚动
                val scrollAngle = Math.tan(Math.toRadians(30.0))
                val divAngle = if (distanceY != 0f) (distanceX / distanceY).toDouble() else 0.0
                val vc = ViewConfiguration.get(context)
                val touchSlop = vc.scaledTouchSlop
                //如果水平和垂直滚动距离都不小于 touchslop 并且满足角度条件，则不使父view 的 事件产生干扰
                if (distanceX >= touchSlop && distanceY >= touchSlop && (distanceX > distanceY || distanceY > distanceX && divAngle > scrollAngle)) {
                    //不允许外层view获取事件
                    requestDisallowInterceptTouchEvent(true)
                    return false
                }
            }
        }
        // All other events let the parent intercept again.
        requestDisallowInterceptTouchEvent(false)
        return super.onInterceptTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // 获取滚动视图的实际高度
        val scrollViewMeasuredHeight = getChildAt(childCount - 1).bottom
        // 获取滚动视图的当前屏幕显示的底部距离滚动视图最顶部的距离
        val scrollViewMeasuredBottom = height + scrollY
        // 滚动停止 50ms 后在 run() 中回调当前位置
        lastScrollTop = t
        // Removing the pending post first restarts the 50 ms wait on every change.
        removeCallbacks(this)
        postDelayed(this, 50)
        // 若两者相等,则说明已经滚动到了低端
        if (scrollViewMeasuredHeight - scrollViewMeasuredBottom == 0) {
            if (onScrollBottomListener != null) {
                onScrollBottomListener!!.onScrollBottom(this, l, t, oldl, oldt)
                // When a listener is present at the bottom, super.onScrollChanged is skipped for
                // that change.
                return
            }
        }
        super.onScrollChanged(l, t, oldl, oldt)
    }

    override fun run() {
        if (onScrollBottomListener != null) {
            onScrollBottomListener!!.onScrollIdle(this, lastScrollTop)
        }
    }
}
