/*
 * Handles clicks on a member row of MyRobotComposeFragment's MemberAdapter, choosing one of four
 * actions by actionType: pick a robot, remove the member, or step the member's percent up or down
 * by one. The adapter and holder arrive as Any? and are cast to MemberAdapter and MemberHolder
 * when clicked, so they must have those types for the chosen action. The percent actions keep the
 * members' total at or below 100, store the result in memberList and the row's input, and call
 * onRatioAdjust only when the shown text changes.
 */
package cn.taldetix.pegasusinvest.ui.robot

import android.text.TextUtils
import android.view.View
import app.network.api.CoroutineLauncher.PercentParser

class MemberClickListener(
    val actionType: Int,
    val position: Int,
    val adapter: Any?,
    val holder: Any?
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Only actionType 0 to 3 is handled; any other value throws NullPointerException.
        when (actionType) {
            // pick a robot for this member
            0 -> {
                val adapter = this.adapter as MyRobotComposeFragment.MemberAdapter
                val holder = this.holder as MyRobotComposeFragment.MemberAdapter.MemberHolder
                adapter.listener?.onRobotPick(
                    holder.robotNameText, position
                )
            }

            // close the sliding view and remove the member
            1 -> {
                val adapter = this.adapter as MyRobotComposeFragment.MemberAdapter
                // Scrolling back to 0,0 and clearing isOpen resets the swiped row before the list
                // is rebuilt.
                if (adapter.openedSlidingView != null && adapter.openedSlidingView!!.isOpen) {
                    adapter.openedSlidingView!!.smoothScrollTo(0, 0)
                    adapter.openedSlidingView!!.isOpen = false
                }
                adapter.memberList.removeAt(position)
                adapter.notifyDataSetChanged()
            }

            // increase the percent, capped by what the other members leave of 100
            2 -> {
                val adapter = this.adapter as MyRobotComposeFragment.MemberAdapter
                val holder = this.holder as MyRobotComposeFragment.MemberAdapter.MemberHolder
                // The text is read from ratioInputs rather than the holder; the % is stripped so
                // toInt sees only digits, and toInt throws NumberFormatException on anything else.
                val text = adapter.ratioInputs[position]?.text.toString().replace("%", "")
                var percent = "0"
                if (!TextUtils.isEmpty(text)) {
                    val calcPercent = text.toInt() + 1
                    var max = 100
                    val membersWithPercent = adapter.getMembersWithPercent()
                    for (index in 0 until membersWithPercent.size) {
                        if (index == position) continue
                        // The cap is 100 minus every other member's percent; with others at 30 and
                        // 50, max is 20, so 19 becomes 20 and 25 stays at 20.
                        max -= membersWithPercent[index].percent.toInt()
                    }
                    // When the others already use 100 or more, max is 0 or less and the percent
                    // stays 0; a sum of 0 or less also leaves it at 0.
                    if (max > 0) {
                        if (calcPercent >= max) {
                            percent = max.toString()
                        } else if (calcPercent > 0) {
                            percent = calcPercent.toString()
                        }
                    }
                } else if (adapter.getMembersWithPercent().filterIndexed { index, _ -> index != position }
                        .sumOf { it.percent.toInt() } < 100) {
                    // An empty field starts at 1, unless the other members already use 100.
                    percent = "1"
                }
                adapter.memberList[position].percent = PercentParser.parsePercent(percent)
                // The % sign is left off while the field has focus, so the user edits a bare
                // number.
                if (!holder.ratioInput.hasFocus()) {
                    percent += "%"
                }
                val origin: String = holder.ratioInput.text.toString()
                holder.ratioInput.setText(percent)
                // Both strings include any % suffix, so onRatioAdjust fires only when the visible
                // text differs.
                if (origin != percent) {
                    adapter.listener?.onRatioAdjust()
                }
            }

            // decrease the percent, capped by what the other members leave of 100
            3 -> {
                val adapter = this.adapter as MyRobotComposeFragment.MemberAdapter
                val holder = this.holder as MyRobotComposeFragment.MemberAdapter.MemberHolder
                val text = adapter.ratioInputs[position]?.text.toString().replace("%", "")
                var percent = "0"
                var max = 100
                val membersWithPercent = adapter.getMembersWithPercent()
                for (index in 0 until membersWithPercent.size) {
                    if (index == position) continue
                    max -= membersWithPercent[index].percent.toInt()
                }
                // Clamping max at 0 stops the result from going negative when the other members
                // total more than 100.
                if (max < 0) max = 0
                if (!TextUtils.isEmpty(text)) {
                    val calcPercent = text.toInt() - 1
                    // With others at 30 and 50, max is 20: 25 becomes 20, 10 becomes 9, and 1
                    // becomes 0.
                    if (calcPercent >= max) {
                        percent = max.toString()
                    } else if (calcPercent > 0) {
                        percent = calcPercent.toString()
                    }
                } else {
                    // An empty field is filled with the whole remainder, 20 in that example.
                    percent = max.toString()
                }
                adapter.memberList[position].percent = PercentParser.parsePercent(percent)
                if (!holder.ratioInput.hasFocus()) {
                    percent += "%"
                }
                val origin: String = holder.ratioInput.text.toString()
                holder.ratioInput.setText(percent)
                if (origin != percent) {
                    adapter.listener?.onRatioAdjust()
                }
            }

            else -> throw NullPointerException()
        }
    }
}
