/*
 * Item-select callback for a RecyclerView list; each selected item is cast to TradeDetail, so any
 * other data type throws a ClassCastException.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ItemSelectListener
import cn.taldetix.pegasusinvest.data.model.TradeDetail

class TradeDetailItemListener : ItemSelectListener<Any> {
    override fun onItemSelected(holder: RecyclerView.ViewHolder?, data: Any, position: Int) {
        val detail = data as TradeDetail
    }
}
