package cn.taldetix.pegasusinvest.ui.transaction

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lighthorse.tmzt.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.STrade
import testutil.TestServer
import testutil.callsInFlight
import testutil.waitUntil
import java.time.Duration

/** Runs the main looper for [ms] of simulated time: delayed posts and drawing frames included. */
fun idleFor(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [condition] holds (answers come from the stand-in on other threads). */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    // Each check advances the looper 50 ms, so answers posted from other threads are delivered
    // between checks.
    idleFor(50)
    condition()
}

/**
 * Runs the main looper until the app has no call to the stand-in in flight for a while (600 ms of
 * simulated time, so the short delayed tasks that start calls run first), i.e. every answer is shown.
 */
fun settle(timeoutMs: Long = 10_000) {
    var quiet = 0
    waitFor(timeoutMs) {
        // Any call in flight resets the count; 12 quiet checks of 50 ms make the 600 ms.
        quiet = if (callsInFlight() == 0) quiet + 1 else 0
        quiet >= 12
    }
}

/** FunctionActivity started the way FunctionActivity.launchWithFlag does. */
fun startFunction(flag: Int, extras: Bundle = Bundle()): FunctionActivity {
    // This changes the caller's Bundle in place; it is not copied.
    extras.putInt("flag", flag)
    val intent = Intent(RuntimeEnvironment.getApplication(), FunctionActivity::class.java).putExtras(extras)
    return Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()
}

/** The main screen of the logged-in user, switched to the bottom-navigation item [navId]. */
fun startMainOn(navId: Int): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Waits for the pager's adapter; selecting the item earlier could find no page to show.
    waitFor { activity.findViewById<NoScrollViewPager>(R.id.nsv_main).adapter != null }
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = navId
    idleFor()
    return activity
}

/** The first fragment of type [T] anywhere in the activity (child fragments included). */
inline fun <reified T : Fragment> FragmentActivity.fragment(): T {
    // The search is breadth-first, so a top-level fragment wins over a nested one of the same
    // type.
    val queue = ArrayDeque(supportFragmentManager.fragments)
    while (queue.isNotEmpty()) {
        val next = queue.removeFirst()
        if (next is T) return next
        queue.addAll(next.childFragmentManager.fragments)
    }
    throw AssertionError("no ${T::class.java.simpleName}")
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Lays the view out at a phone size when the window has not (popup contents). */
fun View.layOut(): View {
    // The width is exactly 1080 px and the height unbounded, so the list lays out a row for every
    // item.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    layout(0, 0, measuredWidth, measuredHeight)
    return this
}

/** The row views a list shows now. */
fun RecyclerView.rows(): List<View> {
    // The list is laid out again only when some items have no row view yet.
    if (childCount < (adapter?.itemCount ?: 0)) layOut()
    return (0 until childCount).map { getChildAt(it) }
}

fun latestPopup(): PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

/** Taps the row showing [label] in the open drop-down list (DropdownPopWindow / SearchDropDownWindow). */
fun pickInPopup(label: String) {
    val list = latestPopup().contentView.layOut().findViewById<RecyclerView>(R.id.rv_pop_dropdown)
    // Drop-down rows are the TextView itself; search rows hold the code in tv_search_stock_code.
    val row = list.rows().first { (it as? TextView)?.text?.toString() == label || it.findViewById<TextView>(R.id.tv_search_stock_code)?.text?.toString() == label }
    row.performClick()
    idleFor()
}

/** Adds [count] orders of Alice's strategy [strId] in [symbol] to the stand-in, one per trading day back from today. */
fun addTrades(strId: Int, symbol: String, count: Int) {
    val seed = TestServer.start().store.seed
    // With count 70, ids run 1001..1070 and the fourth argument alternates 1, 0, 1, …; the fifth
    // runs 1..count.
    seed.trades = seed.trades + (1..count).map { STrade(1000 + it, strId, symbol, it % 2, it, 100) }
}
