/*
 * Opens a date picker on the end-date label, but only while the fragment is active; the picked end
 * date goes to EndDateCallback, which holds this listener to reach the fragment.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.view.View
import android.widget.TextView
import app.common.AppHelper
import com.lighthorse.tmzt.R

class EndDateClickListener(val fragment: StockHistoryFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(fragment) {
            if (!isActiveFragment) return
            AppHelper.showDatePicker(requireContext(), requireView().findViewById<TextView>(R.id.tv_sh_end), method = EndDateCallback(this@EndDateClickListener))
        }
    }
}
