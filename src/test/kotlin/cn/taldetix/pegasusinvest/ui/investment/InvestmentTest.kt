/*
 * Drives the investment tab and the strategy detail screen under Robolectric against a test server
 * whose store the tests edit before opening screens. Each test opens the main screen on the
 * investment tab, or a function screen by flag, and calls settle after each action before reading
 * views by id and the intents the screens record. To check that a failed page is asked for again,
 * ServerManager.isRemoteEnable is switched off while one page is requested, then switched back on
 * and the page is requested again. Expected dates and the year title come from the device calendar
 * at run time.
 */
package cn.taldetix.pegasusinvest.ui.investment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.model.Announcement
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.transaction.addTrades
import cn.taldetix.pegasusinvest.ui.transaction.fragment
import cn.taldetix.pegasusinvest.ui.transaction.idleFor
import cn.taldetix.pegasusinvest.ui.transaction.pickInPopup
import cn.taldetix.pegasusinvest.ui.transaction.rows
import cn.taldetix.pegasusinvest.ui.transaction.settle
import cn.taldetix.pegasusinvest.ui.transaction.startFunction
import cn.taldetix.pegasusinvest.ui.transaction.startMainOn
import cn.taldetix.pegasusinvest.ui.transaction.text
import com.google.android.material.tabs.TabLayout
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.SLive
import stubs.server.SNotice
import testutil.StubServerRule
import testutil.TestServer
import java.text.SimpleDateFormat
import java.util.Calendar

/** The investment tab (products, product pages, announcements) and strategy detail, as Alice, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class InvestmentTest {
    @get:Rule
    val server = StubServerRule("13800000001")

    /**
     * Reads every tab title in order. The non-null assertion holds for every index below tabCount.
     */
    private fun TabLayout.titles() = (0 until tabCount).map { getTabAt(it)!!.text.toString() }

    @Test
    fun myProductsAsTabsWithTheirSummary() {
        val main = startMainOn(R.id.nav_investment)
        settle()
        val page = main.fragment<InvestmentFragment>().requireView()
        assertEquals(listOf("我的产品", "公告"), page.findViewById<TabLayout>(R.id.tab_my_investment).titles())
        val products = main.fragment<MyProductFragment>().requireView()
        assertEquals(listOf("成长一号", "稳健二号"), products.findViewById<TabLayout>(R.id.tab_transaction).titles())
        assertEquals(View.GONE, products.findViewById<View>(R.id.tv_ft_no_data).visibility)
        // the first product's page: Alice's 120000 shares, amounts with separators, returns in percent
        val summary = main.fragment<ProductPageFragment>().requireView()
        // The message argument shows the actual text when the exact amount does not match.
        assertTrue(summary.text(R.id.tv_pp_net_amount), summary.text(R.id.tv_pp_net_amount) == "120,000.00")
        // Groups of three digits with two decimals: 1,234,567.89 matches, but 1234567.89 does not.
        assertTrue(summary.text(R.id.tv_pp_my_asset).matches(Regex("\\d{1,3}(,\\d{3})*\\.\\d{2}")))
        assertTrue(summary.text(R.id.tv_pp_net_value).matches(Regex("\\d+\\.\\d{4}")))
        // The monthly rate is a signed percentage with two decimals, such as -3.25%.
        assertTrue(summary.text(R.id.tv_pp_rate_month).matches(Regex("-?\\d+\\.\\d{2}%")))
        // The title is built from the current year, so the check holds in any year the test runs.
        assertEquals("${Calendar.getInstance()[Calendar.YEAR]}年", summary.text(R.id.tv_pp_rate_6month_title))
        // its strategies, and the positions of the performance panel
        val strategies = summary.findViewById<RecyclerView>(R.id.rv_pp_strategy).rows()
        assertEquals(listOf("趋势跟踪", "均值回归"), strategies.map { it.text(R.id.tv_sp_name) })
        assertTrue(summary.text(R.id.tv_pp_label_1).matches(Regex("股票仓位 \\d+\\.\\d{2}%")))
        // a strategy opens its detail (flag 9) with the product filled in
        strategies[1].performClick()
        // Each read removes the start it returns, so reading again yields another start or null.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(9, next.getIntExtra("flag", 0))
        val strategy = next.getSerializableExtra("data_object") as StrategyProduct
        // The clicked row is the second strategy, and the product fields come from the first
        // product's page.
        assertEquals(listOf(12, "P1", "成长一号", "GROWTH01"), listOf(strategy.id, strategy.productId, strategy.productName, strategy.productRealName))
        // AppHelper is global state; once the page has loaded it holds two strategy products.
        assertEquals(2, AppHelper.strategyProducts.size)
    }

    @Test
    fun noProducts() {
        // Clears every share of the test account in the store before the screen opens, so the
        // product list comes back empty.
        TestServer.start().store.byMobile("13800000001")!!.shares.clear()
        val products = startMainOn(R.id.nav_investment).fragment<MyProductFragment>().requireView()
        settle()
        assertEquals(View.VISIBLE, products.findViewById<View>(R.id.tv_ft_no_data).visibility)
    }

    @Test
    fun announcementsPagedRefreshedAndOpened() {
        val seed = TestServer.start().store.seed
        // Adds 22 notices, numbered 4 to 25, to the 3 already seeded, for 25 in all, which is the
        // count asserted after the second page.
        seed.notices = seed.notices + (4..25).map { SNotice("$it", "公告$it", "<p>第$it 号</p>", 40 + it) }
        val activity = startFunction(13)
        settle()
        val list = activity.findViewById<RecyclerView>(R.id.rv_announcement)
        // 20 a page and a "loading more" row; newest first, unread, HTML bodies shown as text
        assertEquals(21, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("系统维护公告", first.text(R.id.tv_sys_notice_title))
        assertEquals("本周六凌晨进行系统维护。", first.text(R.id.tv_sys_notice_content))
        // compoundDrawables[0] is the left drawable, which is expected to be present on an unread
        // notice.
        assertTrue(first.findViewById<TextView>(R.id.tv_sys_notice_title).compoundDrawables[0] != null)
        // the end of the list loads the next page
        list.smoothScrollToPosition(20)
        settle()
        assertEquals(25, list.adapter!!.itemCount)
        // pull to refresh starts again at page 1
        val srl = activity.findViewById<SwipeRefreshLayout>(R.id.srl_announce)
        // The refresh listener is a declared field of SwipeRefreshLayout. It is read by reflection
        // and invoked directly, as a pull gesture would invoke it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // isRefreshing is set first so the test can check that the screen turns it off once the
        // reload ends.
        srl.isRefreshing = true
        (listener.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        // Back to 21 rows: the refresh started again from page 1.
        assertEquals(21, list.adapter!!.itemCount)
        assertFalse(srl.isRefreshing)
        // a tap opens the message detail (flag 14) with the announcement
        list.scrollToPosition(0)
        // Lets the main looper run after the jump to the top, so the first row has a view holder
        // again before it is clicked.
        idleFor()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(14, next.getIntExtra("flag", 0))
        assertEquals("1", (next.getSerializableExtra("data_object") as Announcement).id)
    }

    @Test
    fun aFailedNextPageIsAskedForAgain() {
        val seed = TestServer.start().store.seed
        seed.notices = seed.notices + (4..25).map { SNotice("$it", "公告$it", "<p>第$it 号</p>", 40 + it) }
        // Live classes get the same 22 extra entries, which gives both lists 25 rows in all.
        seed.lives = seed.lives + (4..25).map { SLive(it, "直播$it", "live-morning.png", "", -24 * it) }
        // announcements, then live classes: 20 a page; the second page fails once, then is loaded
        for (flag in listOf(13, 16)) {
            val list = startFunction(flag).findViewById<RecyclerView>(R.id.rv_announcement)
            settle()
            assertEquals(21, list.adapter!!.itemCount)
            // The page-2 request made while remote access is off is the one that fails; the row
            // count is not checked at that point.
            ServerManager.isRemoteEnable = false
            list.smoothScrollToPosition(20)
            settle()
            ServerManager.isRemoteEnable = true
            // Going to the top and back to the end again asks for page 2 a second time, and 25
            // rows prove it was loaded.
            list.scrollToPosition(0)
            idleFor()
            list.smoothScrollToPosition(20)
            settle()
            assertEquals(25, list.adapter!!.itemCount)
        }
    }

    @Test
    fun strategyDetailTradesStrategiesProductsDatesAndMore() {
        // Adds 35 trades of one symbol before any screen opens, enough that the detail list needs
        // more than one page of 30.
        addTrades(11, "000333 CH Equity", 35)
        // opened from the first strategy of the first product page, as the app does
        val main = startMainOn(R.id.nav_investment)
        settle()
        main.fragment<ProductPageFragment>().requireView().findViewById<RecyclerView>(R.id.rv_pp_strategy).rows()[0].performClick()
        // Robolectric records starts without launching them, so the recorded intent is built into
        // a FunctionActivity by hand.
        val activity = Robolectric.buildActivity(FunctionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val root = activity.findViewById<NestedScrollView>(R.id.nsv_strategy_detail)
        val list = root.findViewById<RecyclerView>(R.id.rv_sd_trade_detail)
        assertEquals(listOf("成长一号", "趋势跟踪"), listOf(root.text(R.id.tv_sd_product), root.text(R.id.tv_sd_strategy)))
        // 30 a page plus "loading more"; the bottom of the page loads the rest
        assertEquals(31, list.rows().size)
        assertEquals("成长一号 趋势跟踪", list.rows()[0].text(R.id.tv_std_strategy_name))
        // a next page that fails is asked for again at the next scroll to the bottom
        ServerManager.isRemoteEnable = false
        // Scrolling to the child's height minus the view's height puts the scroll view at its
        // bottom, which asks for the next page of trades.
        root.scrollTo(0, root.getChildAt(0).height - root.height)
        settle()
        ServerManager.isRemoteEnable = true
        // Returning to the top first makes the next scroll a new arrival at the bottom.
        root.scrollTo(0, 0)
        root.scrollTo(0, root.getChildAt(0).height - root.height)
        settle()
        // More than 31 rows, with a trade type view in the last row, means the rest was loaded and
        // the loading row is gone.
        assertTrue(list.rows().size > 31 && list.rows().last().findViewById<TextView>(R.id.tv_std_type) != null)
        // another strategy, then another product, whose first strategy is taken
        root.findViewById<View>(R.id.tv_sd_strategy).performClick()
        pickInPopup("均值回归")
        settle()
        // Changing the strategy reloads the trade list, which then holds three trades whose types
        // are checked in order.
        assertEquals(listOf("买入", "卖出", "买入"), list.rows().map { it.text(R.id.tv_std_type) })
        root.findViewById<View>(R.id.tv_sd_product).performClick()
        pickInPopup("稳健二号")
        settle()
        // Changing the product selects that product's first strategy and reloads its trades, which
        // here is a single row.
        assertEquals("红利精选", root.text(R.id.tv_sd_strategy))
        assertEquals("贵州茅台", list.rows().single().text(R.id.tv_std_stock_name))
        // a trade opens its stock's history (flag 10) for this strategy
        list.rows()[0].performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(10, next.getIntExtra("flag", 0))
        assertEquals("from_strategy_detail", next.getStringExtra("key_from"))
        assertEquals("600519 CH Equity", (next.getSerializableExtra("data_symbol") as Symbol).symbol)
        assertEquals("STEADY02", (next.getSerializableExtra("data_object") as StrategyProduct).productRealName)
        // dates: an end before the start is refused, a later start is taken
        root.findViewById<View>(R.id.tv_sd_end).performClick()
        // DatePickerDialog months are zero-based, so 0 is January. An end date of 1 January 2000
        // is refused with a toast.
        pick(2000, 0, 1)
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast())
        // Three days before today is taken as the new start. The range then holds no trades, and
        // the list shows its no-data row.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }
        root.findViewById<View>(R.id.tv_sd_start).performClick()
        pick(start[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH])
        settle()
        // The shown start is expected in the yyyy-MM-dd pattern, formatted in the default locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(start.time), root.text(R.id.tv_sd_start))
        assertTrue(list.rows().single().findViewById<TextView>(R.id.tv_no_data) != null)
    }

    private fun pick(year: Int, month: Int, day: Int) {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(year, month, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idles so the positive button's handling runs before the caller asserts.
        idleFor()
    }
}
