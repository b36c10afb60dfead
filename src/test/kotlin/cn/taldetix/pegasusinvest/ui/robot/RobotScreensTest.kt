/*
 * Exercises the robot screens against the test server prepared by StubServerRule: the robot list
 * on MainActivity, the robot detail opened from it, and the combination editor opened from
 * tv_app_right. Robolectric does not run started activities by itself, so follow and
 * openCombination take the intent the previous screen started and build a FunctionActivity from
 * it. Most checks wait through settle, which advances the main looper one 16 ms frame per poll so
 * that posted work and layout passes run. The helpers row, curve and ratios build on settle to
 * reach RecyclerView rows and the performance chart's data.
 */
package cn.taldetix.pegasusinvest.ui.robot

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.AppHelper
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.data.model.ComposeMember
import cn.taldetix.pegasusinvest.data.model.Robot
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.transaction.settle as settleCalls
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import app.ext.toPercent
import testutil.StubServerRule
import testutil.TestServer
import testutil.waitUntil
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RobotScreensTest {
    @get:Rule
    val server = StubServerRule("13800000001")

    /** Waits while letting frames (layout passes) run. */
    private fun settle(condition: () -> Boolean) = waitUntil {
        // Each poll first runs one frame's worth of the main looper, so the condition is checked
        // after posted work and pending layouts instead of against a stale view tree.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Starts the FunctionActivity the given screen started, as Android would. */
    private fun follow(from: Activity): FunctionActivity {
        // nextStartedActivity removes the intent from the shadow's queue, so each started screen
        // can be followed only once. The class check fails early if something other than
        // FunctionActivity was started.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(FunctionActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(FunctionActivity::class.java, next).setup().get()
    }

    private fun RecyclerView.row(i: Int): View {
        // A view holder exists only after the row has been laid out and bound, so the wait comes
        // before the lookup that is unwrapped with !!.
        settle { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * EarnPerformanceFragment sits one level down, in the child fragment manager of one of the
     * activity's fragments. single() fails if there are none or more than one.
     */
    private fun performance(act: FragmentActivity): EarnPerformanceFragment =
        act.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<EarnPerformanceFragment>().single()

    /** The size of the first curve drawn, once the legend shows [curves] curves. */
    private fun curve(act: FragmentActivity, curves: Int): Int {
        // Both the legend list and the view model's data must show the same number of curves, so
        // the point count is not read while one of them is still updating.
        settle {
            act.list(R.id.rv_rd_index).adapter?.itemCount == curves &&
                performance(act).performanceViewModel.symbolReturns.value?.data?.size == curves
        }
        // detail holds the points of the first series, so a shorter period gives a smaller number.
        // The detail test compares these counts.
        return performance(act).performanceViewModel.symbolReturns.value!!.data!![0].detail.size
    }

    /**
     * The cast fails unless the newest dialog is an android.app.AlertDialog, and callers need that
     * type for getButton.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Walks the view tree depth first and returns every CheckBox in the order its parents hold it,
     * so index 0 is the first box in the dialog's layout.
     */
    private fun checkBoxes(v: View): List<CheckBox> = when (v) {
        is CheckBox -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { checkBoxes(v.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun robotListLoadsAndTapOpensDetail() {
        val act = main()
        val list = act.list(R.id.rv_robot)
        // Waits for all 3 rows before reading row 0, so the row is bound to loaded data and not to
        // an empty adapter.
        settle { list.adapter?.itemCount == 3 }
        val row = list.row(0)
        assertEquals("稳健机器人", row.text(R.id.tv_robot_name))
        // under 近三月收益率: the return of the last three months
        val store = TestServer.start().store
        val nav = store.robotNav.getValue("1")
        // monthsRange(3) gives the positions of the first and last days of the three-month window
        // in the NAV series.
        val months3 = store.monthsRange(3)
        assertEquals(store.round(nav[months3.last] / nav[months3.first] - 1).toPercent(), row.text(R.id.tv_robot_rate))
        row.performClick()
        // peek leaves the intent queued. Only its extras are checked here, and no detail screen is
        // built.
        val next = shadowOf(act).peekNextStartedActivity()
        assertEquals(2, next.getIntExtra("flag", -1))
        assertEquals("稳健机器人", next.getStringExtra("pageTitle"))
        // The whole Robot travels in the intent as a Serializable under data_object.
        assertEquals("1", (next.getSerializableExtra("data_object") as Robot).id)
    }

    @Test
    fun detailShowsRobotAndPerformanceWithPeriodAndCompareIndexes() {
        val act = main()
        // also waits for the list to fill before row(0) is clicked, so the click lands on a bound
        // robot row.
        act.list(R.id.rv_robot).also { settle { it.adapter?.itemCount == 3 } }.row(0).performClick()
        val detail = follow(act)
        assertEquals("稳健机器人", detail.findViewById<TextView>(R.id.tv_rd_name).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.tv_rd_introduction).text.isNotEmpty())
        // The robot's curve and its default compare index (CSI 300), with the evaluation indexes.
        val before = curve(detail, 2)
        assertTrue(detail.findViewById<ViewGroup>(R.id.ll_rd_evaluation_container).childCount > 0)

        detail.findViewById<View>(R.id.rb_rd_1month).performClick()
        // One month has fewer points than the default period, so this waits for the first curve to
        // shrink instead of reading right after the click.
        settle { performance(detail).performanceViewModel.symbolReturns.value!!.data!![0].detail.size < before }

        // Add a compare index: the dialog lists the 3 compare symbols, CSI 300 checked.
        detail.findViewById<View>(R.id.iv_rd_add_index).performClick()
        // The dialog's window is searched only once it is showing.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        var boxes = checkBoxes(latestDialog().window!!.decorView)
        // The three boxes in layout order, with only the first (the default index) checked.
        assertEquals(listOf(true, false, false), boxes.map { it.isChecked })
        // Ticking the second box and confirming asks for one more compare index, so the legend
        // should reach 3 curves.
        boxes[1].isChecked = true
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        curve(detail, 3)

        // Remove both: only the robot's own curve is left.
        detail.findViewById<View>(R.id.iv_rd_add_index).performClick()
        // The reopened dialog must show the two chosen boxes checked. Waiting for that also makes
        // sure latestDialog is this new dialog and not the one just closed.
        settle { checkBoxes(latestDialog().window!!.decorView).count { it.isChecked } == 2 }
        boxes = checkBoxes(latestDialog().window!!.decorView)
        boxes[0].isChecked = false
        boxes[1].isChecked = false
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        curve(detail, 1)
    }

    /**
     * Kept in a field so a later step can pause and resume this same activity. Because it is
     * lateinit, openCombination must run before it is read.
     */
    private lateinit var combination: ActivityController<FunctionActivity>

    private fun openCombination(): FunctionActivity {
        val act = main()
        act.findViewById<View>(R.id.tv_app_right).performClick()
        // The started intent is built straight away, without the class check that follow makes.
        combination = Robolectric.buildActivity(FunctionActivity::class.java, shadowOf(act).nextStartedActivity).setup()
        return combination.get()
    }

    private fun FunctionActivity.ratios(): List<String> {
        val list = list(R.id.rv_rm_member)
        // Reads each member row's share text in adapter order. row() returns only once a row is
        // bound, so this suits lists short enough to be laid out whole.
        return (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<EditText>(R.id.et_rm_robot_ratio).text.toString() }
    }

    @Test
    fun combinationLoadsEditsSharesAndChecksRules() {
        val act = openCombination()
        val programs = act.list(R.id.rv_compose_container)
        // The saved program (and the add card) is loaded and selected, its members shown and its yield drawn.
        settle { programs.adapter?.itemCount == 2 && act.list(R.id.rv_rm_member).adapter?.itemCount == 2 }
        assertEquals("均衡组合", programs.row(0).text(R.id.tv_rcp_name))
        assertEquals(listOf("60%", "40%"), act.ratios())
        curve(act, 2)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.cl_mc_performance).visibility)
        // each member row is seen whole across: its name and its "+"
        for (id in listOf(R.id.tv_rm_robot_list, R.id.iv_rm_add)) {
            val view = act.list(R.id.rv_rm_member).row(0).findViewById<View>(id)
            // getGlobalVisibleRect gives the on-screen part of the view. Equal widths mean neither
            // the name nor the + is clipped at the row's edges.
            val seen = Rect().also { assertTrue(view.getGlobalVisibleRect(it)) }
            assertEquals(view.width, seen.width())
        }

        // Add a member: the first unused robot at 10%; the total is now over 100, so a hint shows.
        act.findViewById<View>(R.id.tv_rm_add_member).performClick()
        // The new member is appended at 10%, so the shares now total 60 + 40 + 10 = 110.
        assertEquals(listOf("60%", "40%", "10%"), act.ratios())
        assertEquals("稳健机器人", act.list(R.id.rv_rm_member).row(0).text(R.id.tv_rm_robot_list))
        act.findViewById<View>(R.id.btn_mc_show_yield).performClick()
        // The hint shows because 110 is over 100.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tv_rm_hint).visibility)

        // "-" on the first member caps it at what the others leave (50).
        act.list(R.id.rv_rm_member).row(0).findViewById<View>(R.id.iv_rm_reduce).performClick()
        // The others hold 40 + 10 = 50, so - sets the first share to 100 - 50 = 50 instead of
        // lowering it by one step.
        assertEquals(listOf("50%", "40%", "10%"), act.ratios())

        // A share typed as 0 is refused when the yield is asked for.
        val third = act.list(R.id.rv_rm_member).row(2).findViewById<EditText>(R.id.et_rm_robot_ratio)
        third.requestFocus()
        third.setText("0")
        // A click on the root takes focus off the editor. The typed value is applied when focus
        // leaves, so settle waits for that before the share is read.
        act.findViewById<View>(R.id.cl_mc_root).performClick()
        settle { !third.hasFocus() }
        // 0 is kept as typed and shown as 0%; it is refused only when the yield is requested.
        assertEquals("0%", third.text.toString())
        act.findViewById<View>(R.id.btn_mc_show_yield).performClick()
        assertEquals("配比不能为0%", ShadowToast.getTextOfLatestToast())

        // Typing over the cap is cut to what the others leave; then "+" has no room left.
        third.requestFocus()
        third.setText("30")
        act.findViewById<View>(R.id.cl_mc_root).performClick()
        // 30 exceeds the 100 - 50 - 40 = 10 the others leave, so the share is cut back to 10%.
        assertEquals(listOf("50%", "40%", "10%"), act.ratios())
        act.list(R.id.rv_rm_member).row(2).findViewById<View>(R.id.iv_rm_add).performClick()
        // With the total already at 100, + on the third member leaves it at 10%.
        assertEquals("10%", third.text.toString())

        // Clearing empties the editor only: selecting the program again brings back its (edited) members.
        act.findViewById<View>(R.id.tv_mc_mine_clear).performClick()
        assertEquals(0, act.list(R.id.rv_rm_member).adapter!!.itemCount)
        // With no members, the yield button is disabled and the performance area is hidden.
        assertFalse(act.findViewById<Button>(R.id.btn_mc_show_yield).isEnabled)
        assertEquals(View.GONE, act.findViewById<View>(R.id.cl_mc_performance).visibility)
        programs.row(0).performClick()
        settle { act.list(R.id.rv_rm_member).adapter?.itemCount == 3 }
        // Logged out, the yield is not shown; logged in it is (the total is 100).
        AppHelper.loggedIn = false
        act.findViewById<View>(R.id.cl_mc_performance).visibility = View.GONE
        act.findViewById<View>(R.id.btn_mc_show_yield).performClick()
        assertEquals(View.GONE, act.findViewById<View>(R.id.cl_mc_performance).visibility)
        // Set back to true before the test ends, so the remaining steps run logged in.
        AppHelper.loggedIn = true
        act.findViewById<View>(R.id.btn_mc_show_yield).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.cl_mc_performance).visibility)

        // The delete button of a member's sliding row removes it.
        act.list(R.id.rv_rm_member).row(2).findViewById<View>(R.id.tv_rm_delete).performClick()
        assertEquals(listOf("50%", "40%"), act.ratios())
    }

    @Test
    fun combinationWithNoRobotsNorPrograms() {
        // Empties the server's robots and saved programs before the screen opens, so the editor
        // starts with nothing to load or select.
        TestServer.start().store.seed.run { robots = listOf(); groups.clear() }
        val act = openCombination()
        // settleCalls is the transaction package's settle, renamed on import so it does not clash
        // with this class's settle(condition). Here it is called with no condition before the
        // empty list is checked.
        settleCalls()
        assertEquals(0, act.list(R.id.rv_rm_member).adapter!!.itemCount)
    }

    @Test
    fun memberSharesAreReadFromTheirOwnRowsAfterScrolling() {
        val act = main()
        // Twenty members whose shares equal their number, 1.0 to 20.0, so a share read from the
        // wrong row shows up as a mismatch.
        val adapter = MyRobotComposeFragment.MemberAdapter(act, (1..20).map { ComposeMember("$it", it, "R$it", percent = it.toDouble()) }.toMutableList())
        // This list is built outside any layout, so measure and layout are called by hand below to
        // give it a size.
        val list = RecyclerView(act).apply { layoutManager = LinearLayoutManager(act); this.adapter = adapter }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 400)
        // In a 400 px tall list, scrolling 100000 px reaches the end and recycles the top rows'
        // views for later members. getMembersWithPercent must still return 1.0 to 20.0 in order.
        list.scrollBy(0, 100_000)
        assertEquals((1..20).map { it.toDouble() }, adapter.getMembersWithPercent().map { it.percent })
    }

    @Test
    fun combinationRobotPickSaveNewSelectAndDelete() {
        val act = openCombination()
        val programs = act.list(R.id.rv_compose_container)
        settle { programs.adapter?.itemCount == 2 && act.list(R.id.rv_rm_member).adapter?.itemCount == 2 }

        // Swap the second member's robot for the unused third one through the dropdown.
        act.list(R.id.rv_rm_member).row(1).findViewById<View>(R.id.tv_rm_robot_list).performClick()
        // The robot name opens a PopupWindow. latestPopupWindow is the newest popup shown in the
        // application.
        val popup = shadowOf(act.application).latestPopupWindow
        val options = popup.contentView.findViewById<RecyclerView>(R.id.rv_pop_dropdown)
        settle { options.adapter?.itemCount == 2 }
        options.row(1).performClick()
        // The second member starts as 成长机器人. Waiting until the name changes confirms the pick took
        // effect, and third keeps the new name for the check after saving.
        settle { act.list(R.id.rv_rm_member).row(1).text(R.id.tv_rm_robot_list) != "成长机器人" }
        val third = act.list(R.id.rv_rm_member).row(1).text(R.id.tv_rm_robot_list)

        // Save it under a new name: the program is updated and the list reloads.
        act.findViewById<View>(R.id.btn_mc_save_compose).performClick()
        val name = latestDialog().findViewById<EditText>(R.id.et_dialog_save_compose)!!
        // The save dialog starts with the current program's name.
        assertEquals("均衡组合", name.text.toString())
        name.setText("进取组合")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both the toast and the renamed first row must appear, since the list reloads after the
        // save.
        settle { ShadowToast.getTextOfLatestToast() == "保存成功" && programs.row(0).text(R.id.tv_rcp_name) == "进取组合" }
        assertEquals(third, act.list(R.id.rv_rm_member).row(1).text(R.id.tv_rm_robot_list))

        // Start a new program with one robot at 100% and save it as a second program.
        programs.row(1).performClick()
        assertEquals(0, act.list(R.id.rv_rm_member).adapter!!.itemCount)
        act.findViewById<View>(R.id.tv_rm_add_member).performClick()
        val ratio = act.list(R.id.rv_rm_member).row(0).findViewById<EditText>(R.id.et_rm_robot_ratio)
        ratio.requestFocus()
        ratio.setText("100")
        // The root click takes focus off the share editor, so 100 is applied before saving.
        act.findViewById<View>(R.id.cl_mc_root).performClick()
        act.findViewById<View>(R.id.btn_mc_save_compose).performClick()
        latestDialog().findViewById<EditText>(R.id.et_dialog_save_compose)!!.setText("单一组合")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 3 rows means two saved programs plus the add card.
        settle { programs.adapter?.itemCount == 3 }
        assertEquals("单一组合", programs.row(1).text(R.id.tv_rcp_name))
        // the reload selects the first program: its members and its chart
        settle { act.ratios() == listOf("60%", "40%") }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.cl_mc_performance).visibility)

        // The single program's chart; pausing and resuming the screen redraws the same mix.
        settleCalls()
        val returns = performance(act).performanceViewModel.symbolReturns
        var shown = returns.value
        programs.row(1).performClick()
        // !== waits for a new LiveData value object, not merely equal data, so the check cannot
        // pass on the chart that was already showing.
        settle { returns.value !== shown && returns.value?.data != null }
        settleCalls()
        shown = returns.value
        // pause().resume() runs onPause and onResume on the same activity. The chart must then be
        // posted anew with the same first cumReturn, compared with a tolerance of 0.0.
        combination.pause().resume()
        settle { returns.value !== shown && returns.value?.data != null }
        assertEquals(shown!!.data!![0].cumReturn, returns.value!!.data!![0].cumReturn, 0.0)

        // Select the first program again, then delete the second with a long press.
        programs.row(0).performClick()
        settle { act.ratios() == listOf("60%", "40%") }
        programs.row(1).performLongClick()
        // A long press on the second program deletes it, so the count falls from 3 to 2.
        settle { programs.adapter?.itemCount == 2 }
        // The renamed program is still the first row.
        assertEquals("进取组合", programs.row(0).text(R.id.tv_rcp_name))
    }
}
