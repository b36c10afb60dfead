package app.base.core.ui.callbacks

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.LinearLayout
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceFragment

/**
 * Buttons of the "compare with indexes" dialog: confirm sends the checked indexes (the boxes of
 * [body] are in [indexList] order) for the shown robot/product, unless the choice is the one the
 * dialog opened with ([preChecked] codes). Either button closes the dialog.
 */
class SelectIndexListener(
    private val fragment: EarnPerformanceFragment,
    private val body: LinearLayout,
    private val indexList: List<Symbol>,
    private val preChecked: List<String>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Child i of body is the box for indexList[i]. A missing child or one that is not a
            // CheckBox counts as unchecked.
            val checked = indexList.filterIndexed { i, _ -> (body.getChildAt(i) as? CheckBox)?.isChecked == true }
            // Compared as sets, so order and repeats don't matter. Codes are compared, but ids are
            // sent: checking A,B when the dialog opened with B,A sends nothing.
            if (checked.map { it.symbol }.toSet() != preChecked.toSet()) {
                fragment.performanceViewModel.submitAddCompareIndex(
                    fragment.dataType, fragment.itemId, checked.map { it.id.toString() })
            }
        }
        // Runs for every button, including negative and neutral.
        dialog.dismiss()
    }
}
