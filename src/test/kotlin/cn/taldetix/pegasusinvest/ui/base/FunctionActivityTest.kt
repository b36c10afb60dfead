/*
 * Robolectric tests of FunctionActivity: the extras launchWithTitle writes, the forced-logout
 * broadcast, a single page fragment kept across recreation, and the title bar's back button. Pages
 * are chosen by the integer flag extra. Flag -1, and no flag at all, exercise the case where there
 * is no page.
 */
package cn.taldetix.pegasusinvest.ui.base

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FunctionActivityTest {

    @Test
    fun launcherPutsFlagTitleAndDataForThePage() {
        val app = RuntimeEnvironment.getApplication()
        val bean = RegisterBean("13800000000", "999")
        // Flag 6, the title "t" and a Serializable bean go into the extras flag, pageTitle and
        // data_object.
        FunctionActivity.launchWithTitle(app, 6, "t", bean)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(FunctionActivity::class.java.name, started.component?.className)
        assertEquals(6, started.getIntExtra("flag", -1))
        assertEquals("t", started.getStringExtra("pageTitle"))
        assertEquals(bean, started.getSerializableExtra("data_object"))
        // started from outside an activity it needs a new task
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun forcedLogoutBroadcastOpensLoginAndClosesThePage() {
        // These are set so the test can see the broadcast clear them.
        AppHelper.loggedIn = true
        AppHelper.token = "tok"
        val intent = Intent(RuntimeEnvironment.getApplication(), FunctionActivity::class.java)
            .putExtra("flag", -1)
        val activity = Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()
        // no page for the flag: the default title, an empty container
        assertEquals(activity.getString(R.string.set_pwd_title),
            activity.findViewById<TextView>(R.id.tv_app_title).text.toString())
        assertNull(activity.currentFragment)

        // Sent through AppHelper's local broadcast. Idling the main looper delivers it.
        AppHelper.sendLocalBroadcastAction(activity, "broadcast.goto.login")
        shadowOf(Looper.getMainLooper()).idle()
        // Logging out clears the flag and empties the token before the login screen is opened.
        assertFalse(AppHelper.loggedIn)
        assertEquals("", AppHelper.token)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedPageKeepsItsOneFragment() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FunctionActivity::class.java).putExtra("flag", 6)
        // recreate() restores fragments from saved state. The check below shows the page is not
        // added a second time.
        val activity = Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().recreate().get()
        // Only fragments placed in the page container are counted.
        val shown = activity.supportFragmentManager.fragments.filter { it.id == R.id.ll_function_container }
        assertEquals(1, shown.size)
        // currentFragment points at the restored fragment, not at a new one.
        assertSame(shown[0], activity.currentFragment)
    }

    @Test
    fun titleBarBackClosesThePage() {
        // With no flag extra, only the title bar's back button is exercised.
        val intent = Intent(RuntimeEnvironment.getApplication(), FunctionActivity::class.java)
        val activity = Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()
        activity.findViewById<TextView>(R.id.tv_app_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
