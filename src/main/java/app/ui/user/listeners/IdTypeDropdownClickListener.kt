/*
 * Opens a dropdown under the ID type field that lists the options, with the field's current text
 * passed as the current value. Picking an entry writes it into the field, sets the fragment's
 * authType and clears the ID number, so AlphaNumericInputFilter applies the new type's rule to
 * later input.
 */
package app.ui.user.listeners

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ItemSelectListener
import cn.taldetix.pegasusinvest.ui.base.widget.DropdownPopWindow
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment
import com.lighthorse.tmzt.R

class IdTypeDropdownClickListener(private val fragment: UserProfileFragment,
                                  private val options: List<String>,
                                  private val idTypeView: TextView,
                                  private val idNumberView: EditText) : View.OnClickListener {
    override fun onClick(v: View) {
        val popup = DropdownPopWindow(fragment.requireContext(), options, idTypeView.text.toString()).apply {
            selectListener = object : ItemSelectListener<Any?> {
                override fun onItemSelected(holder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
                    // changes type
                    idTypeView.text = item as String
                    // Positions are zero-based and authType is one-based, so the first option
                    // gives 1, which turns on the digits-and-x input rule.
                    fragment.authType = position + 1
                    // clears id number when changing type
                    idNumberView.setText("")
                }
            }
            setBackgroundDrawable(fragment.requireContext().getDrawable(R.drawable.bg_round_fill_8dp))
            // Makes the popup as wide as the field it drops down from.
            width = idTypeView.width
        }
        popup.showAsDropDown(idTypeView)
    }
}
