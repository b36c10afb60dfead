package app.shared.common.ui.robot

import android.view.View
import cn.taldetix.pegasusinvest.ui.robot.MyRobotComposeFragment

/**
 * Long press on a saved program: asks the screen to delete it.
 */
class ProgramLongClickListener(
    private val adapter: MyRobotComposeFragment.ProgramAdapter,
    private val position: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        adapter.listener?.onDeleteClick(position)
        // Returning true consumes the long press, so no click also fires when the finger lifts.
        return true
    }
}
