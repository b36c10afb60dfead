package app.ui.callbacks

import android.view.MotionEvent

/**
 * Lets the owner of a scrolling view claim a touch before the view intercepts it.
 */
interface TouchInterceptor {
    /**
     * True claims the event; false leaves it to the view.
     */
    fun onInterceptTouch(ev: MotionEvent?): Boolean
}
