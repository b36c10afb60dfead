/*
 * A NestedScrollView whose interception can be switched off. After setIntercept(true) it never
 * claims a touch stream from its children, and after false it intercepts as NestedScrollView
 * normally does.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import app.ui.callbacks.TouchInterceptor

/**
 * A custom NestedScrollView implementation that supports touch interceptor
 */
class CustomNestedScrollView : NestedScrollView {

    private var intercept: Boolean = false

    var touchInterceptor: TouchInterceptor? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun setIntercept(intercept: Boolean) {
        this.intercept = intercept
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (intercept) {
            return false
        }

        return super.onInterceptTouchEvent(ev)
    }
}
