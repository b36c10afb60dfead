package app.shared.common.ui.robot

import cn.taldetix.pegasusinvest.ui.robot.MyRobotComposeFragment
import com.lighthorse.tmzt.R

/**
 * Runs after the keyboard of the robot-combination screen was hidden: the root took the focus to
 * end the editing, now it gives it up again.
 */
class ClearFocusRunnable(private val fragment: MyRobotComposeFragment) : Runnable {
    override fun run() {
        // The runnable may run after the fragment's view is gone; then it does nothing.
        val root = fragment.view?.findViewById<android.view.View>(R.id.cl_mc_root) ?: return
        // Focus is released before focusability is taken away, so the root drops the focus it was
        // given.
        root.clearFocus()
        root.isFocusableInTouchMode = false
        root.isFocusable = false
    }
}
