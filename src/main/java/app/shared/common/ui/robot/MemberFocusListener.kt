package app.shared.common.ui.robot

import android.view.View
import app.network.api.CoroutineLauncher.PercentParser
import cn.taldetix.pegasusinvest.ui.robot.MyRobotComposeFragment

/**
 * A member's typed share: the "%" goes while the field is edited; on leaving it the share is
 * capped at what the other members leave of 100 (never below 0), written to the member, shown
 * as "N%", and the combination is re-checked.
 */
class MemberFocusListener(
    private val adapter: MyRobotComposeFragment.MemberAdapter,
    private val holder: MyRobotComposeFragment.MemberAdapter.MemberHolder,
    private val position: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val input = holder.ratioInput
        // A field may hold "N%" from an earlier blur, so the sign is removed in both branches.
        val text = input.text.toString().replace("%", "")
        if (hasFocus) {
            input.setText(text)
            // The cursor goes to the end of the bare number.
            input.setSelection(text.length)
            return
        }
        // The position may be stale after a member was removed; then nothing is written.
        if (position >= adapter.memberList.size) return
        var max = 100
        val members = adapter.getMembersWithPercent()
        for (index in members.indices) {
            // Others' shares are truncated to whole numbers: with 30 and 45.6 taken, max is 100 -
            // 30 - 45 = 25.
            if (index != position) max -= members[index].percent.toInt()
        }
        if (max < 0) max = 0
        // parsePercent gives 0 for text that is no number. toInt drops the decimals, so "12.7"
        // becomes 12.
        val typed = PercentParser.parsePercent(text).toInt()
        // Typing 40 with max 25 stores 25; a negative entry stores 0.
        val percent = typed.coerceIn(0, max)
        adapter.memberList[position].percent = percent.toDouble()
        input.setText("$percent%")
        // The listener may be unset; then the combination is not re-checked.
        adapter.listener?.onRatioAdjust()
    }
}
