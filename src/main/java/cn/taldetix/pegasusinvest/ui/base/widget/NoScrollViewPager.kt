/*
 * A ViewPager that ignores swipes. Because noScroll is always true, both touch handlers return
 * false, so the pager neither intercepts nor consumes touches.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoScrollViewPager : ViewPager {
    private val noScroll = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (noScroll) {
            false
        } else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (noScroll) {
            false
        } else super.onInterceptTouchEvent(ev)
    }
}
