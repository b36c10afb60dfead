/*
 * Drives the main screen's transaction tab against the stub server the rule starts, checking the
 * live trades list, the jump from a trade to its stock history page and the row shown on a day
 * without trades. Each test opens MainActivity on the transaction item with startMainOn and calls
 * settle before reading views, so every server answer has been applied. The second test edits the
 * server's seeded trades before the activity starts, so the first load already sees the filtered
 * data.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import com.google.android.material.tabs.TabLayout
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.StubServerRule
import testutil.TestServer
import java.text.SimpleDateFormat
import java.util.Date

/** The transaction tab of the main screen (Alice, authorised): today's trades and the jump to a trade's history. */
@RunWith(RobolectricTestRunner::class)
class TransactionTest {
    @get:Rule
    val server = StubServerRule("13800000001")

    @Test
    fun todaysTradesAndTheHistoryOfOne() {
        val main = startMainOn(R.id.nav_transaction)
        // Without settle the list below could still be empty, since settle only returns after
        // twelve polls in a row find no call in flight.
        settle()
        val page = main.fragment<TransactionFragment>().requireView()
        val tabs = page.findViewById<TabLayout>(R.id.tab_transaction)
        assertEquals(listOf("实时成交", "历史成交"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val live = main.fragment<RealTimeFragment>().requireView()
        // The expected date is formatted from the test machine's clock in the same pattern, so
        // this holds on any day.
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), live.text(R.id.tv_rt_date))
        // the last trading day's two orders: a sell of 000333 (趋势跟踪) and a buy of 300750 (均值回归)
        val rows = live.findViewById<RecyclerView>(R.id.rv_real_time).rows()
        // The lists are compared in order, so this also fixes the order in which the adapter shows
        // the two trades.
        assertEquals(listOf("卖出 美的集团 成长一号 趋势跟踪", "买入 宁德时代 成长一号 均值回归"), rows.map {
            listOf(R.id.tv_irt_type, R.id.tv_irt_stock_name, R.id.tv_irt_product_name).joinToString(" ") { id -> it.text(id) }
        })
        // a trade opens its stock's history on the second page, for its product and strategy
        rows[0].performClick()
        // The click starts new requests for the history page, so the test settles again before
        // reading it.
        settle()
        // Index 1 is the pager's second page, the history tab.
        assertEquals(1, page.findViewById<NoScrollViewPager>(R.id.vp_transaction).currentItem)
        assertEquals("历史成交", main.findViewById<TextView>(R.id.tv_app_title).text.toString())
        val history = main.fragment<StockHistoryFragment>().requireView()
        assertEquals("000333", history.findViewById<EditText>(R.id.et_sh_code).text.toString())
        assertEquals("趋势跟踪", history.text(R.id.tv_sh_strategy))
        assertEquals("美的集团 000333", history.text(R.id.tv_sh_stock))
        val orders = history.findViewById<RecyclerView>(R.id.rv_sh_detail).rows()
        // Reducing to a set checks that every listed order belongs to the clicked trade's product
        // and strategy, however many there are.
        assertEquals(setOf("成长一号 趋势跟踪"), orders.map { it.text(R.id.tv_shd_pro_name) }.toSet())
    }

    @Test
    fun noTradeToday() {
        // Keeps only trades with daysAgo above zero, so nothing is left for today before the
        // screen loads.
        TestServer.start().store.seed.run { trades = trades.filter { it.daysAgo > 0 } }
        val live = startMainOn(R.id.nav_transaction).fragment<RealTimeFragment>().requireView()
        settle()
        // single() fails unless exactly one row is shown, so the empty day must appear as one
        // placeholder row rather than an empty list.
        val row = live.findViewById<RecyclerView>(R.id.rv_real_time).rows().single()
        assertEquals("今日暂无成交", row.text(R.id.tv_no_data))
        assertEquals(View.VISIBLE, row.visibility)
    }
}
