package app.ui.callbacks

import android.view.View
import cn.taldetix.pegasusinvest.ui.base.BaseActivity

/**
 * Re-runs the display adaptation once the decor view has been laid out, when the window insets
 * (and so the cutout) are known. It acts only when the bounds changed.
 */
class LayoutChangeListener(private val activity: BaseActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Unchanged bounds are skipped, so a layout pass that moves nothing does not re-run the
        // adaptation.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            activity.adaptDisplay()
        }
    }
}
