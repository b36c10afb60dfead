/*
 * Exercises the user tab of MainActivity: header data, the unread and version marks, the rows that
 * start other screens, language and theme choices that recreate the screen, and the manual upgrade
 * down to the installer intent. Each test builds MainActivity through main(), which records the
 * controller so the @After step can take every opened screen down; userTab then selects the tab
 * and waits until the fragment at pager index 4 is resumed and shows the user's name. The
 * "theme_data" preferences are cleared and freshFileProviderRoots runs before each test, so
 * choices saved by an earlier test do not carry over.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.common.AppHelper
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import testutil.StubServerRule
import testutil.until
import testutil.click
import testutil.freshFileProviderRoots

/** The user-centre tab (MainActivity's fifth page) against the stand-in, signed in as Alice (authorised). */
@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {
    @get:Rule
    val server = StubServerRule("13800000001")

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun freshRoots() = freshFileProviderRoots()

    @Before
    fun clearState() {
        // commit writes synchronously, so the clear is finished before any activity reads the
        // saved language or theme.
        app.getSharedPreferences("theme_data", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Controllers of every main screen the current test built, in the order built.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /** Screens still open would keep their broadcast receivers into the next test. */
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * setup takes the activity to resumed; the controller is kept so close can pause, stop and
     * destroy it.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it) }

    /** Opens the main screen on the user tab and waits for the header. */
    private fun userTab(controller: ActivityController<MainActivity>): UserFragment {
        val activity = controller.get()
        val pager = activity.findViewById<NoScrollViewPager>(R.id.nsv_main)
        until { pager.adapter != null }
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.nav_user
        // Index 4 is the pager's fifth page, the user tab.
        val fragment = (pager.adapter as MainActivity.ViewPagerAdapter).getItem(4) as UserFragment
        // Waiting for both the resumed state and the name means the profile request has answered,
        // not only that the view exists.
        until { fragment.isResumed && text(fragment, R.id.tv_user_name) == "Alice" }
        return fragment
    }

    private fun text(f: UserFragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()

    /** Clicks a row (the fragment lets one click through per second) and returns the screen it opened. */
    private fun open(f: UserFragment, id: Int): Intent {
        click(f.requireView().findViewById<View>(id))
        // The row's click starts the screen from the fragment's activity, so its shadow holds the
        // intent; each call consumes it.
        return shadowOf(f.requireActivity()).nextStartedActivity
    }

    @Test
    fun headerUnreadDotVersionHintAndEntries() {
        val f = userTab(main())
        assertEquals("13800000001", text(f, R.id.tv_user_phone))
        assertEquals("Alice", AppHelper.userInfo?.nickName)
        // The unread dot appears only after the message counts arrive from the server.
        until { f.requireView().findViewById<View>(R.id.tv_user_notification_hint).visibility == View.VISIBLE }
        // the stand-in offers v1.0.16, newer than this build: marked, no dialog since it is not forced
        until { f.requireView().findViewById<View>(R.id.tv_user_version_hint1).visibility == View.VISIBLE }
        // The offered version and the installed one are shown in separate views.
        assertEquals("v1.0.16", text(f, R.id.tv_user_version_hint))
        assertEquals("v1.0.15", text(f, R.id.tv_user_app_version))

        val profile = open(f, R.id.ll_user_panel)
        assertEquals(5, profile.getIntExtra("flag", 0))
        // The profile screen receives the user info as a serializable extra under "data_object".
        assertEquals("Alice", (profile.getSerializableExtra("data_object") as UserInfo).nickName)
        assertEquals(4, open(f, R.id.cl_user_contact_us).getIntExtra("flag", 0))
        assertEquals(11, open(f, R.id.cl_user_notification).getIntExtra("flag", 0))
        val privacy = open(f, R.id.cl_user_privacy)
        assertEquals(18, privacy.getIntExtra("flag", 0))
        // The privacy page is told where it was opened from and gets the privacy dialog's title as
        // its page title.
        assertEquals("dialog", privacy.getStringExtra("key_from"))
        assertEquals(app.getString(R.string.privacy_dialog_title), privacy.getStringExtra("pageTitle"))
    }

    @Test
    fun languageThenThemeChoiceSavedAndAppliedOnUserTab() {
        val controller = main()
        var f = userTab(controller)
        assertEquals(app.getString(R.string.language_zh), text(f, R.id.tv_user_language_hint))
        click(f.requireView().findViewById<View>(R.id.cl_user_language_setting))
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The radio IDs are assigned by the dialog's code; confirming this choice stores the value
        // read back from "language_config" below.
        dialog.findViewById<RadioButton>(1001).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val prefs = app.getSharedPreferences("theme_data", Context.MODE_PRIVATE)
        assertEquals(6, prefs.getInt("language_config", 0))
        // Runs the posted tasks so the recreation triggered by the choice happens before the tab
        // is looked up again.
        shadowOf(Looper.getMainLooper()).idle()

        // the main screen was recreated onto the user tab, now in Traditional Chinese
        f = userTab(controller)
        // The pager is back on index 4, so the recreation returns the user to the same tab.
        assertEquals(4, controller.get().findViewById<NoScrollViewPager>(R.id.nsv_main).currentItem)
        assertEquals(app.getString(R.string.language_zh_rtw), text(f, R.id.tv_user_language_hint))
        // The title now uses Traditional Chinese characters, which shows the resources were
        // reloaded in the new language.
        assertEquals("個人中心", controller.get().findViewById<TextView>(R.id.tv_app_title).text.toString())

        click(f.requireView().findViewById<View>(R.id.cl_user_theme_setting))
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<RadioButton>(2001).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(4, prefs.getInt("theme_config", 0))
        // As with the language, the theme choice recreates the screen, so the looper runs before
        // the fragment is fetched again.
        shadowOf(Looper.getMainLooper()).idle()
        f = userTab(controller)
        assertEquals(app.getString(R.string.theme_dark), text(f, R.id.tv_user_theme_hint))
        // the selected tab stands out from the others on the dark bar
        val tabs = controller.get().findViewById<BottomNavigationView>(R.id.nav_view).itemTextColor!!
        // Checked items use the theme blue, while the default colour used by unchecked items is
        // the stock gray.
        assertEquals(app.getColor(R.color.theme_blue), tabs.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        assertEquals(app.getColor(R.color.stock_gray), tabs.defaultColor)
    }

    @Test
    fun manualVersionCheckOffersUpgradeThatDownloadsAndInstalls() {
        // the storage permission the download asks for is one the system can grant the app
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in info.requestedPermissions!!)
        assertTrue(info.applicationInfo!!.targetSdkVersion <= 32)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val f = userTab(main())
        click(f.requireView().findViewById<View>(R.id.cl_user_version))
        // The version check answers asynchronously, so the test waits for the dialog to be showing
        // before confirming it.
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // the progress dialog, then the installer for the downloaded apk
        until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.pb_downloading) != null }
        // peek leaves the intent in place so the next line can take it; the longer 20-second limit
        // allows for the download.
        until(20_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(app).nextStartedActivity
        // The installer intent carries the APK MIME type and points at a file ending in .apk.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().endsWith(".apk"))
    }
}
