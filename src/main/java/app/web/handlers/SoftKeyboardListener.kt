/*
 * Resizes the content child on every layout pass whose visible height changed. It judges the
 * keyboard open when the visible frame is more than a quarter shorter than the root view, and then
 * fits the child to the frame. Otherwise it leaves room for a navigation bar only when the gap
 * matches it.
 */
package app.web.handlers

import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import android.view.WindowManager
import app.common.AppLogger

/**
 * 软键盘监听器
 */
class SoftKeyboardListener(private val resizer: ContentResizer) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        //获取当前根视图在屏幕上显示的大小
        val r = Rect()
        resizer.childOfContent.getWindowVisibleDisplayFrame(r)

        val bottom = r.bottom
        val top = r.top
        val usableHeightNow = bottom - top
        // usableHeightPrevious is stored with statusBarHeight added, so subtracting it here
        // compares like with like; without the check every pass would reset the height and request
        // another layout.
        if (usableHeightNow != resizer.usableHeightPrevious - ContentResizer.statusBarHeight) {

            //兼容不同软键盘高度
            val rootViewHeight = resizer.childOfContent.rootView.height
            val heightDifference = rootViewHeight - usableHeightNow
            // Example: root 2000, visible 1100 gives a difference of 900, above 500, so the child
            // gets 1100 plus statusBarHeight.
            if (heightDifference > rootViewHeight / 4) {
                //如果高度差rootViewHeight/4说明键盘是弹起状态
                resizer.childLayoutParams.height = usableHeightNow + ContentResizer.statusBarHeight
            } else {
                //这个是键盘关闭状态
                val activity = resizer.activity
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val displayMetrics = DisplayMetrics()
                val display = windowManager.defaultDisplay
                display.getRealMetrics(displayMetrics)

                //取屏幕显示高度
                var statusHeight = 0
                // A zero id means the platform has no such dimension, and the status height stays
                // 0.
                val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    statusHeight = activity.resources.getDimensionPixelSize(resourceId)
                }
                var screenHeight = displayMetrics.heightPixels
                screenHeight -= statusHeight

                //判断是否显示虚拟按键
                val navBarHeight = if (hasNavBar(activity)) {
                    val resources = activity.resources
                    val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    resources.getDimensionPixelSize(id)
                } else {
                    0
                }
                // Screen height less status bar, minus the visible height, equal to the nav bar
                // means the bar takes room, so the child is shortened by it; any other gap gives
                // the full root height.
                if (screenHeight - usableHeightNow == navBarHeight) {
                    resizer.childLayoutParams.height = rootViewHeight - navBarHeight
                } else {
                    resizer.childLayoutParams.height = rootViewHeight
                }
            }

            resizer.childOfContent.requestLayout()
            resizer.usableHeightPrevious = usableHeightNow + ContentResizer.statusBarHeight
        }
        // Logged on every pass, whether or not the height changed.
        AppLogger.debug.i("possiblyResizeChildOfContent", "usableHeightPrevious=" + resizer.usableHeightPrevious +
                ", usableHeightNow=" + usableHeightNow)
    }

    // 检查是否显示底部导航虚拟按键
    private fun hasNavBar(context: Context): Boolean {
        val res = context.resources
        val id = res.getIdentifier("config_showNavigationBar", "bool", "android")
        // False when the platform boolean resource does not exist.
        return id != 0 && res.getBoolean(id)
    }
}
