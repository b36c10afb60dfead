/*
 * Tests the function screens around the message centre: contact us, the centre itself, the
 * system-message and announcement lists, the notice detail with its attachment and the live
 * classes list. Screens are opened by flag through FunctionActivity.launchWithFlag; the intent it
 * starts is taken from the application's shadow and built as a real activity, and each click's
 * outcome is read the same way from nextStartedActivity, which consumes one intent per call. Waits
 * use until with a condition on the views, since server answers arrive after the screen is built.
 * Permissions are granted before the step that needs them.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.transaction.settle
import cn.taldetix.pegasusinvest.ui.web.LiveClassWebActivity
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.SMessage
import testutil.StubServerRule
import testutil.TestServer
import testutil.until

/** Contact us and the message centre with its lists and the notice detail, signed in as Alice. */
@RunWith(RobolectricTestRunner::class)
class MessageCenterTest {
    @get:Rule
    val server = StubServerRule("13800000001")

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * setup runs the activity through create, start and resume, so the fragment for the intent's
     * flag is in place on return.
     */
    private fun screen(intent: Intent): FunctionActivity =
        Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()

    /**
     * Uses the app's own launch helper, so the extras match what the app sends; the intent it
     * starts is then built by the overload above.
     */
    private fun screen(flag: Int): FunctionActivity {
        FunctionActivity.launchWithFlag(app, flag, null)
        return screen(shadowOf(app).nextStartedActivity)
    }

    /**
     * Only VISIBLE counts; GONE and INVISIBLE are both treated as hidden.
     */
    private fun visible(a: FunctionActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Counts adapter items rather than laid-out rows, so a loading footer counts too, which the
     * paging test relies on.
     */
    private fun rows(a: FunctionActivity) = a.findViewById<RecyclerView>(R.id.rv_announcement).adapter!!.itemCount

    @Test
    fun contactUsShowsServiceAndDials() {
        // Granted before the tap on the phone row, which is then expected to start a dial intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val a = screen(4)
        val tel = a.findViewById<TextView>(R.id.tv_cs_tel)
        // The number comes from the server, so the test waits for it to replace what the layout
        // shows first.
        until { tel.text.toString() == "400-800-1234" }
        assertEquals("service_helper", a.findViewById<TextView>(R.id.tv_cs_service).text.toString())
        a.findViewById<View>(R.id.cl_cs_tel).performClick()
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Only the suffix is checked, so a scheme prefix on the URI is allowed.
        assertTrue(dial.data.toString().endsWith("400-800-1234"))

        // the QR image arrives through Glide and can be saved to the gallery
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fragment = a.currentFragment as ContactUsFragment
        // Waits for the fragment's bitmap so the save chosen below has an image to write.
        until { fragment.qrCodeBitmap != null }
        a.findViewById<View>(R.id.iv_cs_qr_code).performClick()
        // Item 0 of the dialog's list is the save choice, as the success toast checked next shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(app.getString(R.string.save_picture_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun centreMarksUnreadAndOpensEachList() {
        val a = screen(11)
        until { visible(a, R.id.tv_mc_system_hint) && visible(a, R.id.tv_mc_announcement_hint) }
        // Each pair maps a centre row to the flag of the screen it must start; because
        // nextStartedActivity consumes each intent, every check sees only the intent from its own
        // click.
        for ((row, flag) in listOf(R.id.cl_mc_system to 12, R.id.cl_mc_announcement to 13, R.id.cl_mc_live to 16)) {
            a.findViewById<View>(row).performClick()
            assertEquals(flag, shadowOf(a).nextStartedActivity.getIntExtra("flag", 0))
        }

        // reading the system messages clears their mark when the centre comes back
        val list = screen(12)
        // Waiting until both system messages are listed is what counts as reading them.
        until { rows(list) == 2 }
        val again = screen(11)
        // The announcement hint is awaited first so the system hint's absence is checked after the
        // new centre has loaded, not before.
        until { visible(again, R.id.tv_mc_announcement_hint) }
        until { !visible(again, R.id.tv_mc_system_hint) }
    }

    @Test
    fun systemMessagesPageOnScrollAndRefresh() {
        val store = TestServer.start().store
        // With the two seeded system messages this makes 27, more than one page: the first load
        // shows 20 plus a footer (21 items), and the later wait for 27 matches the full set.
        store.seed.messages = store.seed.messages + (1..25).map { SMessage(1, "消息 $it", 30 + it) }
        val a = screen(12)
        // first page of 20 plus the loading footer
        until { rows(a) == 21 }
        val rv = a.findViewById<RecyclerView>(R.id.rv_announcement)
        // Brings the footer at position 20 into view and waits for its holder, so the end-of-list
        // check sees the last item.
        rv.scrollToPosition(20)
        until { rv.findViewHolderForAdapterPosition(20) != null }
        // setScrollState is private in RecyclerView; calling it through reflection with dragging
        // then idle fires the scroll listeners as a finger lifted at the end of the list would.
        val scrollEnd = RecyclerView::class.java.getDeclaredMethod("setScrollState", Int::class.java).apply { isAccessible = true }
        fun scrollToEnd() = scrollEnd.run { invoke(rv, RecyclerView.SCROLL_STATE_DRAGGING); invoke(rv, RecyclerView.SCROLL_STATE_IDLE) }
        // a next page that fails is asked for again at the next scroll
        ServerManager.isRemoteEnable = false
        scrollToEnd()
        settle()
        ServerManager.isRemoteEnable = true
        scrollToEnd()
        until { rows(a) == 27 }

        // pull to refresh goes back to the first page
        a.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_announce).apply {
            // setRefreshing does not call the listener, so the private mListener field is read and
            // its onRefresh called directly, as a real pull would.
            isRefreshing = true
            javaClass.getDeclaredField("mListener").apply { isAccessible = true }
                .let { (it.get(this) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        }
        // Back to 21 items: the first page of 20 plus the footer replaces all 27.
        until { rows(a) == 21 }
    }

    @Test
    fun noticeDetailShowsContentAndOpensPdfAttachment() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // from the announcement list, as the centre opens it
        val list = screen(13)
        val rv = list.findViewById<RecyclerView>(R.id.rv_announcement)
        // Waits for the row at index 1 to be bound so the click reaches a real item view.
        until { rv.adapter!!.itemCount == 3 && rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detailIntent = shadowOf(list).nextStartedActivity
        assertEquals(14, detailIntent.getIntExtra("flag", 0))

        // Built from the intent the list started, so the detail screen receives exactly the extras
        // the list put there.
        val a = screen(detailIntent)
        until { a.findViewById<RecyclerView>(R.id.rv_md_attachment).adapter!!.itemCount == 1 }
        assertEquals("季度报告发布", a.findViewById<TextView>(R.id.tv_msg_detail_title).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tv_msg_detail_time).text.isNotBlank())
        val attachments = a.findViewById<RecyclerView>(R.id.rv_md_attachment)
        until { attachments.findViewHolderForAdapterPosition(0) != null }
        val row = attachments.findViewHolderForAdapterPosition(0)!!.itemView
        // The attachment row's root is itself a TextView; the cast fails otherwise.
        assertEquals("quarter-report.pdf", (row as TextView).text.toString())
        row.performClick()
        val pdf = shadowOf(a).nextStartedActivity
        // The attachment opens the flag 15 screen with the file name as page title and a URL
        // ending in .pdf.
        assertEquals(15, pdf.getIntExtra("flag", 0))
        assertEquals("quarter-report.pdf", pdf.getStringExtra("pageTitle"))
        assertTrue(pdf.getStringExtra("key_url")!!.endsWith(".pdf"))
    }

    @Test
    fun liveClassesListAndOpenOne() {
        // The live classes screen reuses the same rv_announcement list id as the message lists.
        val a = screen(16)
        val rv = a.findViewById<RecyclerView>(R.id.rv_announcement)
        until { rows(a) == 3 && rv.findViewHolderForAdapterPosition(0) != null }
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("机器人投资课", row.findViewById<TextView>(R.id.tv_live_title).text.toString())
        row.performClick()
        val page = shadowOf(a).nextStartedActivity
        assertEquals(LiveClassWebActivity::class.java.name, page.component!!.className)
        // The web page is opened with a URL carrying the id of the first class in the list.
        assertTrue(page.getStringExtra("url")!!.contains("id=2"))
    }
}
