/*
 * Robolectric tests of MainActivity against the stub server. They cover which five tabs the pager
 * gets from the user's authorisation, and how the title bar and right button change with the tab.
 * They also cover the retry banner when the user info can't be fetched, the session-expired
 * dialog, and the theme-switch and forced-login broadcasts. Each test opens the screen through
 * open() so that close() can destroy it afterwards. The helpers wait for the pager adapter, which
 * may be set only after start-up.
 */
package cn.taldetix.pegasusinvest

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.jsbridge.BridgeWebView
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import cn.taldetix.pegasusinvest.ui.investment.InvestmentFragment
import cn.taldetix.pegasusinvest.ui.live.LiveFragment
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import cn.taldetix.pegasusinvest.ui.robot.RobotFragment
import cn.taldetix.pegasusinvest.ui.transaction.TransactionFragment
import cn.taldetix.pegasusinvest.ui.user.UnAuthFragment
import cn.taldetix.pegasusinvest.ui.user.UserFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testutil.StubServerRule
import testutil.TestServer
import testutil.until

/** The main shell as LoginActivity opens it: tabs from the user info, title bar per tab, broadcasts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val server = StubServerRule()

    /**
     * Holds every controller opened during a test; close() tears each one down.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /** Screens still open would keep their broadcast receivers into the next test. */
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    private fun open(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it) }

    private fun adapterOf(activity: MainActivity): MainActivity.ViewPagerAdapter {
        val pager = activity.findViewById<NoScrollViewPager>(R.id.nsv_main)
        // The adapter is not set by the time setup returns, so the test waits for it.
        until { pager.adapter != null }
        return pager.adapter as MainActivity.ViewPagerAdapter
    }

    private fun title(activity: MainActivity) = activity.findViewById<TextView>(R.id.tv_app_title).text.toString()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun authorisedUserGetsRealTabsAndNavigationSwitchesThem() {
        // Logs in the default stub user, who has the privilege, unlike the second number used
        // below.
        TestServer.login()
        val activity = open().get()
        val adapter = adapterOf(activity)
        // Robot, live, trade, investment and user, in the order the navigation items map to.
        assertEquals(5, adapter.count)
        assertTrue(adapter.getItem(0) is RobotFragment)
        assertTrue(adapter.getItem(1) is LiveFragment)
        assertTrue(adapter.getItem(2) is TransactionFragment)
        assertTrue(adapter.getItem(3) is InvestmentFragment)
        assertTrue(adapter.getItem(4) is UserFragment)
        assertTrue(AppHelper.hasPrivilege)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_service_invalid).visibility)
        assertEquals(activity.getString(R.string.title_robot), title(activity))
        // The title bar's right button shows on the robot tab and is hidden on the user tab.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_app_right).visibility)

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val pager = activity.findViewById<NoScrollViewPager>(R.id.nsv_main)
        // Setting the selected item drives the pager: the user item is index 4 and brings its own
        // title and back arrow.
        nav.selectedItemId = R.id.nav_user
        assertEquals(4, pager.currentItem)
        assertEquals(activity.getString(R.string.title_user_center), title(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_user_back).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_app_right).visibility)
        // the live tab loads the live-class page named by the static addresses
        nav.selectedItemId = R.id.nav_live
        val live = adapter.getItem(1) as LiveFragment
        // Waits for the live tab's web view to load its page. Only the ending of the URL path is
        // checked.
        until { live.view?.findViewById<BridgeWebView>(R.id.bwb)?.let { shadowOf(it).lastLoadedUrl }?.endsWith("/h5/live.html") == true }
        nav.selectedItemId = R.id.nav_robot
        assertEquals(0, pager.currentItem)
        assertEquals(activity.getString(R.string.title_robot), title(activity))

        // "my robot combination" in the title bar, its text on one line
        shadowOf(Looper.getMainLooper()).idle()
        // A line count needs a laid-out view. That is why the main looper is run first and the
        // test uses native graphics to measure text.
        assertEquals(1, activity.findViewById<TextView>(R.id.tv_app_right).lineCount)
        activity.findViewById<View>(R.id.tv_app_right).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FunctionActivity::class.java.name, started.component!!.className)
        // Flag 3 is the FunctionActivity page for the robot combination.
        assertEquals(3, started.getIntExtra("flag", 0))
    }

    @Test
    fun unauthorisedUserGetsPlaceholdersThatSwapOnceAuthorised() {
        // This number is not authorised, so the trade and investment tabs hold UnAuthFragment
        // placeholders.
        TestServer.login("13800000002")
        val activity = open().get()
        val adapter = adapterOf(activity)
        assertFalse(AppHelper.hasPrivilege)
        val placeholder = adapter.getItem(2) as UnAuthFragment
        assertTrue(adapter.getItem(3) is UnAuthFragment)

        // go to authentication from the trade tab, the user tab never opened: the profile gets the user
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.nav_transaction
        // Waits for the user info so that the placeholder has a user to pass on.
        until { AppHelper.userInfo != null }
        placeholder.requireView().findViewById<View>(R.id.tv_go_authorize).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(5, started.getIntExtra("flag", 0))
        // The user travels to the authorisation page as a Serializable extra.
        assertEquals("13800000002", (started.getSerializableExtra("data_object") as UserInfo).mobile)

        // the server now says authorised: opening the tab swaps the placeholders for the real tabs
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.nav_robot
        // This changes only the stub server's store. The screen learns of it on its next fetch.
        TestServer.start().store.user(2).authStatus = 2
        // Leaving the trade tab and selecting it again makes the screen ask the server again.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.nav_transaction
        until { adapter.getItem(2) is TransactionFragment }
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.nav_investment
        // The second placeholder swap is given a longer wait of 3000 ms.
        until(3_000) { adapter.getItem(3) is InvestmentFragment }
    }

    @Test
    fun sessionExpiredShowsDialogThatLogsOut() {
        // With no login first, the user-info request finds no session and the screen shows the
        // expiry dialog.
        val activity = open().get()
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Confirming the dialog opens the login screen and finishes this one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedFetchKeepsRetryBannerUntilRetrySucceeds() {
        TestServer.login()
        // With remote calls off, ApiHelperImpl answers 1000 without reaching the server. The
        // user-info fetch therefore fails and the placeholders stay.
        ServerManager.isRemoteEnable = false
        val activity = open().get()
        val adapter = adapterOf(activity)
        assertTrue(adapter.getItem(2) is UnAuthFragment)
        val banner = activity.findViewById<View>(R.id.tv_service_invalid)
        assertEquals(View.VISIBLE, banner.visibility)

        ServerManager.isRemoteEnable = true
        // Tapping the banner retries the fetch. On success the banner hides and the real trade tab
        // replaces the placeholder.
        banner.performClick()
        until { banner.visibility == View.GONE }
        assertTrue(adapterOf(activity).getItem(2) is TransactionFragment)
    }

    @Test
    fun broadcastsRecreateOntoUserTabOrFinish() {
        TestServer.login()
        val controller = open()
        adapterOf(controller.get())
        val app = controller.get().applicationContext
        // The theme-switch broadcast recreates the activity, and controller.get() then returns the
        // new instance.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("action.SWITCH_THEME"))
        shadowOf(Looper.getMainLooper()).idle()
        val recreated = controller.get()
        val pager = recreated.findViewById<NoScrollViewPager>(R.id.nsv_main)
        // The recreated screen comes back on the user tab, index 4.
        until { pager.adapter != null && pager.currentItem == 4 }
        assertEquals(recreated.getString(R.string.title_user_center), title(recreated))

        // Back once only warns (a second press ends the process)
        recreated.onBackPressed()
        assertEquals(recreated.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast())
        assertFalse(recreated.isFinishing)

        // The forced-login broadcast finishes the screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("broadcast.goto.login"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(recreated.isFinishing)
    }
}
