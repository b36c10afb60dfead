/*
 * Finds the first child of the activity's content frame, keeps it and its layout params, and
 * attaches a SoftKeyboardListener that resizes it. usableHeightPrevious is the memory between
 * layout passes; statusBarHeight is shared by all instances.
 */
package app.web.handlers

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import app.common.Config
import com.lighthorse.tmzt.R

/**
 * 监听软键盘弹起事件--resize content-parent
 */
class ContentResizer(val activity: Activity) {

    var usableHeightPrevious = 0
    val childOfContent: View
    val childLayoutParams: FrameLayout.LayoutParams

    init {
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        childOfContent = content.getChildAt(0)
        // Each new instance overwrites the shared value with the larger of the status_height
        // dimension and the cutout inset.
        statusBarHeight = maxOf(activity.resources.getDimension(R.dimen.status_height).toInt(), Config.cutoutInsetTop)
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener(SoftKeyboardListener(this))
        childLayoutParams = childOfContent.layoutParams as FrameLayout.LayoutParams
    }

    companion object {
        var statusBarHeight = 250
    }
}
