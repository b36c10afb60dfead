/*
 * Posts a null value to the history view model's dismiss event each time the stock history popup
 * window is dismissed.
 */
package app.ui.transaction.listeners

import android.widget.PopupWindow
import cn.taldetix.pegasusinvest.ui.transaction.StockHistoryFragment

class StockHistoryDismissListener(private val fragment: StockHistoryFragment, codes: List<String>) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        fragment.historyViewModel.dismissEvent.postValue(null)
    }
}
