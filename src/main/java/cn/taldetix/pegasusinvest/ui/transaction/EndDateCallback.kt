/*
 * Handles the date picked for the end of the history range: the start label's current text is
 * paired with it and checked by the fragment, then history is reloaded and the period radio reset,
 * or a toast reports an invalid range.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.widget.TextView
import com.lighthorse.tmzt.R

class EndDateCallback(private val clickListener: EndDateClickListener) : (String) -> Boolean {

    override fun invoke(end: String): Boolean {
        val start = clickListener.fragment.requireView().findViewById<TextView>(R.id.tv_sh_start).text.toString()
        val valid = clickListener.fragment.isDateRangeValid(start, end)
        if (valid) {
            clickListener.fragment.queryHistory(start, end)
            clickListener.fragment.resetPeriodRadio()
        } else {
            clickListener.fragment.showToast(R.string.hint_date_period_invalid)
        }
        // The result is true only when the range passed isDateRangeValid.
        return valid
    }
}
