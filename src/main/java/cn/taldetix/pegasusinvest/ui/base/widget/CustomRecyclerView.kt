/*
 * A RecyclerView that asks its parent not to intercept on every dispatched and handled touch
 * event. It also lets an optional touchInterceptor claim a gesture before RecyclerView's own
 * intercept logic runs.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.TouchInterceptor

/**
 * A custom RecyclerView implementation that supports touch interceptor
 */
class CustomRecyclerView : RecyclerView {

    var touchInterceptor: TouchInterceptor? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setAllowParentConsume(allowParentConsume: Boolean) {
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (null != touchInterceptor) {
            // A true from the interceptor short-circuits the expression, so RecyclerView's own
            // onInterceptTouchEvent does not run for that event.
            touchInterceptor!!.onInterceptTouch(ev) || super.onInterceptTouchEvent(ev)
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        parent.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }
}
