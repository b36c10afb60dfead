/*
 * Runnable tasks, chosen by kind, that act on StockHistoryFragment's scroll, paging and search
 * state: 0 loads the next page when a scroll ends, 1 clears the scrolling flag, 2 reacts to the
 * code search box according to codeEditState, and 3 checks whether that box is on screen once
 * search results arrive. Tasks 0 and 1 both reset scrolling. Task 0 sets loadingMore, and it must
 * be cleared again before another page can load. As in PickerClickListener, owner must be a
 * StockHistoryFragment.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.graphics.Rect
import android.widget.EditText
import app.common.AppLogger
import cn.taldetix.pegasusinvest.ui.base.widget.CustomNestedScrollView
import com.lighthorse.tmzt.R

class SearchScrollTask(
    private val kind: Int,
    private val owner: Any,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                AppLogger.debug.log("History_log", "scrollEndTask")
                with(owner as StockHistoryFragment) {
                    // With no adapter nothing loads, but scrolling is still reset below.
                    tradeDetailAdapter?.let { tradeDetailAdapter ->
                        if (tradeDetailAdapter.hasMore && !loadingMore) {//还有更多数据，并且不是在加载数据的情况下，才触发
                            AppLogger.debug.log("NestedScrollView", "触发了请求")
                            // loadingMore is set before the query so that further end-of-scroll
                            // tasks do not request the same page again; pageNum goes up by one,
                            // e.g. from 1 to 2, and queryHistory is called with reset = false,
                            // unlike the plain call in task 2.
                            loadingMore = true
                            pageNum++
                            queryHistory(reset = false)
                        }
                    }
                    scrolling = false
                }
            }
            1 -> {
                with(owner as StockHistoryFragment) {
                    scrolling = false
                    AppLogger.debug.log("History_log", "scrollStopTask=>>isScrolling==$scrolling")
                }
            }
            2 -> {
                AppLogger.debug.log("History_log", "searchTask")
                with(owner as StockHistoryFragment) {
                    val codeEditView = requireView().findViewById<EditText>(R.id.et_sh_code)
                    val text = codeEditView.text.toString()
                    // codeEditState picks the action: 1 only clears keyWord, 2 runs a fuzzy stock
                    // search on the box text, 3 reloads history and shows the content; any other
                    // state does nothing.
                    when (codeEditState) {
                        1 -> {
                            keyWord = ""
                        }
                        2 -> if (text.isEmpty()) {//清空文字
                            keyWord = ""
                            historyViewModel.queryFuzzyStock(keyWord)//发起全股搜索事件
                        } else {
                            // The adapter and keyWord both take the text before queryFuzzyStock
                            // runs.
                            searchAdapter?.keyWord = text
                            keyWord = text//先改关键字
                            historyViewModel.queryFuzzyStock(keyWord)//发动搜索
                        }
                        3 -> {
                            queryHistory()
                            if (!contentShown) showContent()
                            // keyWord is cleared only after the history query and showContent have
                            // run.
                            keyWord = ""
                        }
                    }
                }
            }
            3 -> {
                AppLogger.debug.log("History_log", "updateSearchResultTask")
                with(owner as StockHistoryFragment) {
                    with(historyViewModel.symbolsResult) {
                        // Nothing is checked unless symbolsResult holds a non-empty list and the
                        // search list is showing.
                        if (!value?.data.isNullOrEmpty()) {
                            if (searchListVisible) {
                                // getLocalVisibleRect overwrites rect with the edit box's own
                                // visible rectangle, so the hit rect stored just before is not
                                // kept.
                                val rect = Rect()
                                requireView().findViewById<CustomNestedScrollView>(R.id.nsv_stock_history)
                                    .getHitRect(rect)

                                // visible is true when any part of the edit box is on screen.
                                val visible =
                                    requireView().findViewById<EditText>(R.id.et_sh_code)
                                        .getLocalVisibleRect(rect)
                                AppLogger.debug.log(
                                    "History_log",
                                    "is SearchView visible=$visible=>>isScrolling=$scrolling"
                                )
                                if (visible && scrolling) {
                                }
                            }
                        }
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
