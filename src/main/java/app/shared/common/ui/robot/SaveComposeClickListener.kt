package app.shared.common.ui.robot

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import cn.taldetix.pegasusinvest.ui.robot.MyRobotComposeFragment
import com.lighthorse.tmzt.R

/**
 * Buttons of the "name the combination" dialog: confirm saves the members with their shares
 * under the typed name (an empty programme id saves a new one); an empty name keeps the dialog
 * open. Cancel closes it.
 */
class SaveComposeClickListener(
    private val fragment: MyRobotComposeFragment,
    private val input: EditText,
    private val selectedProgramId: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val name = input.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(fragment.requireContext(), R.string.robot_rcp_compose_name, Toast.LENGTH_SHORT).show()
                // Returning before dismiss keeps the dialog open so a name can still be typed.
                return
            }
            // Without a member list nothing is submitted and the dialog stays open.
            val members = fragment.memberAdapter?.getMembersWithPercent() ?: return
            fragment.robotViewModel.submitCompose(members, selectedProgramId, name)
        }
        // Reached after a submit, or on any other button such as cancel.
        dialog.dismiss()
    }
}
