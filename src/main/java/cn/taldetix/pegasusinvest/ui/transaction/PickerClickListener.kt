/*
 * One click listener serves several controls of StockHistoryFragment, with the action chosen by
 * kind: 0 and 1 open the product and strategy dropdowns, 2 opens the landscape K-line screen, and
 * 3 hides the search list. Every branch casts owner to StockHistoryFragment, so any other owner
 * type fails with a ClassCastException on click.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.common.AppHelper
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import com.lighthorse.tmzt.R
import me.grantland.widget.AutofitTextView

class PickerClickListener(
    private val kind: Int,
    private val owner: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                with(owner as StockHistoryFragment) {
                    requireActivity().hideSoftKeyboard()
                    // The dropdown holds one entry per product name, in the order of products;
                    // only this list passes true to showDropdown.
                    val items = ArrayList<String>().apply { products.forEach { item -> add(item.name) } }
                    val anchor = requireView().findViewById<AutofitTextView>(R.id.tv_sh_product)
                    showDropdown(anchor, items, true)
                }
            }
            1 -> {
                with(owner as StockHistoryFragment) {
                    requireActivity().hideSoftKeyboard()
                    // The all-strategies entry comes first, so strategy names start at index 1 of
                    // the dropdown, e.g. the first strategy product is item 1.
                    val items = ArrayList<String>().apply {
                        add(getString(R.string.all_strategy))
                        strategyProducts.forEach { item -> add(item.name) }
                    }
                    val anchor = requireView().findViewById<AutofitTextView>(R.id.tv_sh_strategy)
                    showDropdown(anchor, items, false)
                }
            }
            2 -> {//横屏显示全屏K线图
                with(owner as StockHistoryFragment) {
                    // The landscape activity reads its data from AppHelper.lastKLine, so the
                    // current K-line data is stored there before starting it; when there is no
                    // result, the earlier value stays.
                    historyViewModel.kLineResult.value?.data?.let { AppHelper.lastKLine = it }
                    BaseActivity.start(requireContext(), false, null, StockHistoryLandActivity::class.java)
                }
            }
            3 -> {
                (owner as StockHistoryFragment).hideSearchList()
            }
            else -> throw NullPointerException()
        }
    }
}

// 窗口已有焦点令牌时才收起软键盘
private fun Activity.hideSoftKeyboard() {
    val decorView = window.peekDecorView()
    if (decorView != null && decorView.windowToken != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(decorView.windowToken, 0)
    }
}
