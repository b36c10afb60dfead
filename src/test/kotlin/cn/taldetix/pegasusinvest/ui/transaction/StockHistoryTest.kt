/*
 * Drives the stock trade-history screen (FunctionActivity flag 10) and its landscape K-line
 * activity against the test server prepared by StubServerRule. open puts the symbol 000333 into
 * the extras, starts the screen and selects the six-month period, so most tests begin from the
 * same rows. Tests read the detail and statistics lists through same-package helpers such as rows
 * and text, and compare the results with what the store serves. Dialog, popup and touch steps are
 * followed by settle or idleFor before the next check. The last test drives StockHistoryViewModel
 * directly, through a delegated ApiHelper that holds back its first history call.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import app.common.AppHelper
import app.network.api.ApiHelper
import app.network.api.RetrofitClient
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.data.util.ResultBean
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.widget.CustomNestedScrollView
import cn.taldetix.pegasusinvest.ui.base.widget.KLineChartView
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlinx.coroutines.CompletableDeferred
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.StubServerRule
import testutil.TestServer
import java.text.SimpleDateFormat
import java.util.Calendar

/** Trade history of one stock (FunctionActivity flag 10), against the stand-in, as Alice (products P1, P2). */
@RunWith(RobolectricTestRunner::class)
class StockHistoryTest {
    @get:Rule
    val server = StubServerRule("13800000001")

    private lateinit var activity: FunctionActivity
    /**
     * Getters, so each access looks the views up in the current activity. activity is lateinit, so
     * open or startFunction must have run first.
     */
    private val root: View get() = activity.findViewById(R.id.cl_sh_root)
    private val details: RecyclerView get() = root.findViewById(R.id.rv_sh_detail)

    /** Opens the history of 美的集团 (000333) over the last six months; the first product is chosen for it. */
    private fun open(extras: Bundle = Bundle()) {
        // The screen shows this symbol as 美的集团 000333: the name plus the ticker's part before the
        // space.
        extras.putSerializable("data_symbol", Symbol(0, "美的集团", "000333 CH Equity"))
        activity = startFunction(10, extras)
        settle()
        sixMonths(root)
    }

    /** Quick period "6 months" (already the default in January to March). */
    private fun sixMonths(root: View) {
        // RadioGroup.check on a button that is already checked fires no change, so when six months
        // is the default the screen simply keeps what it loaded.
        root.findViewById<RadioGroup>(R.id.rg_sh_period).check(R.id.rb_sh_6month)
        settle()
    }

    /**
     * The buy or sell label of each trade row shown, newest first.
     */
    private fun types() = details.rows().map { it.text(R.id.tv_shd_type) }

    @Test
    fun historyOfAStockWithItsKLineAndStrategyFigures() {
        open()
        // 6 rows: the first product's six orders in 000333 within six months.
        assertEquals(6, details.rows().size)
        assertEquals("成长一号", root.text(R.id.tv_sh_product))
        assertEquals("美的集团 000333", root.text(R.id.tv_sh_stock))
        // newest first: P1's six orders in 000333, labelled "product strategy" and priced in yuan
        assertEquals(listOf("卖出", "卖出", "买入", "买入", "卖出", "买入"), types())
        assertEquals("成长一号 趋势跟踪", details.rows()[0].text(R.id.tv_shd_pro_name))
        // A price with two decimals and the 元 suffix, such as 12.34元.
        assertTrue(details.rows()[0].text(R.id.tv_shd_stock_price).matches(Regex("\\d+\\.\\d{2}元")))
        val statics = root.findViewById<RecyclerView>(R.id.rv_sh_statics).rows()
        assertEquals(listOf("趋势跟踪", "均值回归"), statics.map { it.text(R.id.tv_sh_strategy_name) })
        assertTrue(statics[0].text(R.id.tv_sh_total_earn).endsWith("%"))
        // MA5 of a bar: the mean of the five closes up to it that the stand-in serves; the last bar's first
        val store = TestServer.start().store
        // Closes are rounded with the store's own rounding, so the means are computed from the
        // values that were actually served.
        val closes = store.symbolBars.getValue("000333 CH Equity").close.map { store.round(it) }
        // ma5(i) averages closes i-4 to i inclusive, so i must be at least 4. For example, closes
        // 10, 11, 12, 13, 14 give MA5:12.00.
        fun ma5(i: Int) = "MA5:" + String.format("%.2f", closes.subList(i - 4, i + 1).average())
        // Before any tap, the MA line shows the last bar's values.
        assertEquals(ma5(closes.size - 1), root.text(R.id.tv_sh_index_ma5))
        assertTrue(root.text(R.id.tv_sh_index_ma20).matches(Regex("MA20:\\d+\\.\\d{2}")))
        // a tap on the chart shows the cross line and the MAs of the tapped (first) bar; a second hides it
        val chart = root.findViewById<KLineChartView>(R.id.kline_chart)
        fun tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // x = 1 lies at the chart's left edge, and down and up carry the same time, so the
            // pair is a quick tap there.
            chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 1f, 50f, 0))
        }
        tap()
        assertTrue(chart.crossLineVisible)
        // datesRange maps the screen's start and end labels to positions in the bar series. first
        // is the position passed to ma5.
        assertEquals(ma5(store.datesRange(root.text(R.id.tv_sh_start), root.text(R.id.tv_sh_end)).first), root.text(R.id.tv_sh_index_ma5))
        tap()
        assertFalse(chart.crossLineVisible)
        assertEquals(ma5(closes.size - 1), root.text(R.id.tv_sh_index_ma5))
        // tapping a trade row stays on this screen
        details.rows()[0].performClick()
        // nextStartedActivity is null when no activity was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun searchByCodeAndCloseTheList() {
        open()
        // The 3000 ms idle lets the time pass after which the opening code no longer counts as set
        // by the program.
        idleFor(3000) // the code the screen opened with is no longer "set by the program"
        val code = root.findViewById<EditText>(R.id.et_sh_code)
        code.setText("300")
        settle()
        assertTrue(latestPopup().isShowing)
        pickInPopup("300750")
        settle()
        // The extra idle lets the chosen stock's name and trades load before they are checked.
        idleFor(1000)
        assertEquals("300750", code.text.toString())
        assertEquals("宁德时代 300750", root.text(R.id.tv_sh_stock))
        // Three orders in 300750, newest first.
        assertEquals(listOf("买入", "卖出", "买入"), types())
        // a new search, then a tap on the page background closes its list
        code.setText("000")
        settle()
        assertTrue(latestPopup().isShowing)
        root.performClick()
        assertFalse(latestPopup().isShowing)
        // clearing the box closes the list too
        code.setText("00")
        settle()
        assertTrue(latestPopup().isShowing)
        code.setText("")
        settle()
        assertFalse(latestPopup().isShowing)
    }

    @Test
    fun chooseProductAndStrategy() {
        open()
        root.findViewById<TextView>(R.id.tv_sh_product).performClick()
        pickInPopup("稳健二号")
        settle()
        // P2 never traded 000333
        assertTrue(details.rows().single().findViewById<TextView>(R.id.tv_no_data) != null)
        // Changing the product resets the strategy choice to all strategies.
        assertEquals("全部策略", root.text(R.id.tv_sh_strategy))
        root.findViewById<TextView>(R.id.tv_sh_product).performClick()
        pickInPopup("成长一号")
        settle()
        assertEquals(6, details.rows().size)
        root.findViewById<TextView>(R.id.tv_sh_strategy).performClick()
        pickInPopup("均值回归")
        settle()
        // Filtering to 均值回归 leaves two of the six orders.
        assertEquals(listOf("卖出", "买入"), types())
    }

    @Test
    fun quickPeriodAndCheckedDates() {
        open()
        val fmt = SimpleDateFormat("yyyy-MM-dd")
        // Expected dates come from the device clock in the screen's yyyy-MM-dd form, so they move
        // with the day the test runs.
        val today = fmt.format(Calendar.getInstance().time)
        root.findViewById<RadioGroup>(R.id.rg_sh_period).check(R.id.rb_sh_month)
        // The one-month button sets the start to the same day a month back and the end to today.
        assertEquals(fmt.format(Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time), root.text(R.id.tv_sh_start))
        assertEquals(today, root.text(R.id.tv_sh_end))
        settle()
        assertEquals(listOf("卖出", "卖出", "买入"), types())
        // a start after the end is refused with a hint
        root.findViewById<TextView>(R.id.tv_sh_start).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val later = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 3) }
        // Three days after today lies after the end date (today), so confirming it should be
        // refused.
        picker.updateDate(later[Calendar.YEAR], later[Calendar.MONTH], later[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor()
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast())
        // The refused pick leaves the one-month start unchanged.
        assertEquals(fmt.format(Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time), root.text(R.id.tv_sh_start))
        // a valid start is taken, the quick period cleared and the history reloaded
        root.findViewById<TextView>(R.id.tv_sh_start).performClick()
        // Five months back lies before the end, so this start is accepted.
        val start = Calendar.getInstance().apply { add(Calendar.MONTH, -5) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(start[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idleFor()
        assertEquals(fmt.format(start.time), root.text(R.id.tv_sh_start))
        // -1 means no radio button is checked.
        assertEquals(-1, root.findViewById<RadioGroup>(R.id.rg_sh_period).checkedRadioButtonId)
        settle()
        assertEquals(6, details.rows().size)
    }

    @Test
    fun loadMoreAtTheBottomOfThePage() {
        // 76 orders: pages of 30 with a "loading more" row while more remain
        addTrades(11, "000333 CH Equity", 70)
        open()
        // The first page holds 30 trades plus the loading-more row, so 31 rows.
        assertEquals(31, details.rows().size)
        val scroll = activity.findViewById<CustomNestedScrollView>(R.id.nsv_stock_history)
        // Each scroll to the bottom loads one page: 30 + 30 + 1 = 61, then the last 16 with no
        // loading row = 76, and a further scroll adds nothing.
        for (rows in listOf(61, 76, 76)) {
            // The child's height minus the viewport's height is the largest scroll offset, that
            // is, the bottom of the page.
            scroll.scrollTo(0, scroll.getChildAt(0).height - scroll.height)
            settle()
            assertEquals(rows, details.rows().size)
        }
    }

    @Test
    fun drillIntoAStrategyAndTheLandscapeKLine() {
        open()
        // Row 1 of the strategy figures is 均值回归, the second strategy listed.
        root.findViewById<RecyclerView>(R.id.rv_sh_statics).rows()[1].performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(10, next.getIntExtra("flag", 0))
        assertEquals("from_transaction", next.getStringExtra("key_from"))
        val product = next.getSerializableExtra("data_object") as StrategyProduct
        assertEquals(listOf(12, "GROWTH01", "成长一号"), listOf(product.id, product.productRealName, product.productName))
        // the drilled screen shows only that strategy and offers no further drill-down
        val drilled = startFunction(10, next.extras!!)
        val drilledRoot = drilled.findViewById<View>(R.id.cl_sh_root)
        settle()
        sixMonths(drilledRoot)
        // 2 rows, the same count the 均值回归 filter gives in chooseProductAndStrategy.
        assertEquals(2, drilledRoot.findViewById<RecyclerView>(R.id.rv_sh_detail).rows().size)
        // firstOrNull skips the click if no figure row is shown. Either way, no activity may
        // start.
        drilledRoot.findViewById<RecyclerView>(R.id.rv_sh_statics).rows().firstOrNull()?.performClick()
        assertNull(shadowOf(drilled).nextStartedActivity)

        root.findViewById<View>(R.id.iv_sh_landscape).performClick()
        val landIntent = shadowOf(activity).nextStartedActivity
        assertEquals(StockHistoryLandActivity::class.java.name, landIntent.component!!.className)
        val land = Robolectric.buildActivity(StockHistoryLandActivity::class.java, landIntent).setup().get()
        // Lets the landscape screen load before its views are read.
        idleFor(600)
        val landRoot = land.window.decorView
        assertEquals("美的集团 000333", landRoot.text(R.id.tv_sh_land_stock))
        // Only the part after ':' is compared, so the labels themselves need not match.
        assertEquals(root.text(R.id.tv_sh_index_ma10).substringAfter(':'), landRoot.text(R.id.tv_sh_index_land_ma10).substringAfter(':'))
        // AppHelper.lastKLine is shared state. Its symbol is the full ticker the history was
        // opened with.
        assertEquals("000333 CH Equity", AppHelper.lastKLine!!.symbol)
        land.findViewById<View>(R.id.iv_land_exit).performClick()
        assertTrue(land.isFinishing)
    }

    @Test
    fun withTheServerSwitchedOffTheKLineComesFromTheQuoteService() {
        // Shared state, which is switched back on at the end of this test.
        ServerManager.isRemoteEnable = false
        // Opened without open(), so the period stays at the screen's default.
        activity = startFunction(10, Bundle().apply { putSerializable("data_symbol", Symbol(0, "美的集团", "000333 CH Equity")) })
        // the main API answers 1000 (blocked); the quote service still serves bars, shown with simulated trades
        settle()
        // More than one row, each a buy or a sell: trades are shown, not the empty placeholder.
        assertTrue(details.rows().size > 1)
        assertTrue(details.rows().all { it.text(R.id.tv_shd_type) in listOf("买入", "卖出") })
        // an end date a month back: the bars end there, not today
        val end = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        root.findViewById<TextView>(R.id.tv_sh_end).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(end[Calendar.YEAR], end[Calendar.MONTH], end[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle(30_000) // hundreds of simulated trades to lay out
        // ViewModelProvider returns the KLineViewModel already held by this activity, so these are
        // the bars the screen loaded.
        val bars = ViewModelProvider(activity)[KLineViewModel::class.java].kLineData.value!!.data!!
        // yyyy-MM-dd strings compare in date order, so <= checks that the last bar is not after
        // the chosen end. The bar's date serves as the failure message.
        assertTrue(bars.last().date, bars.last().date <= SimpleDateFormat("yyyy-MM-dd").format(end.time))
        ServerManager.isRemoteEnable = true
    }

    @Test
    fun anOlderHistoryAnswerDoesNotOverwriteANewerOne() {
        val older = CompletableDeferred<Unit>()
        var calls = 0
        val real = ApiHelperImpl(RetrofitClient.apiService)
        // Every ApiHelper call is delegated to the real implementation except queryTradeHistory,
        // whose first call waits on older before going on.
        val model = StockHistoryViewModel(object : ApiHelper by real {
            override suspend fun queryTradeHistory(productId: String, stockacc: String, strId: String, start: String, end: String,
                                                   pageNum: Int, pageSize: Int): ResultBean {
                // calls++ == 0 is true only for the first call, which then suspends until older is
                // completed.
                if (calls++ == 0) older.await()
                return real.queryTradeHistory(productId, stockacc, strId, start, end, pageNum, pageSize)
            }
        })
        val fmt = SimpleDateFormat("yyyy-MM-dd")
        fun daysAgo(days: Int) = fmt.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)
        // six months asked for first and answered last, after the last month
        model.queryStockHistoryInfo("000333 CH Equity", "", "", daysAgo(180), daysAgo(0), 1, 30)
        model.queryStockHistoryInfo("000333 CH Equity", "", "", daysAgo(30), daysAgo(0), 1, 30)
        // The 30-day answer arrives here while the 180-day call is still suspended. Completing
        // older afterwards makes the older answer arrive last.
        settle()
        older.complete(Unit)
        settle()
        // The 180-day answer would put the first bar about 180 days back, so a first bar within
        // the last 30 days shows the later-arriving answer was not kept.
        assertTrue(model.kLineResult.value!!.data!!.klineList!!.first().date >= daysAgo(30))
    }
}
