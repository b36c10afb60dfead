package cn.taldetix.pegasusinvest

import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /** Issue 2: the launcher opens the login screen and finishes, so Back from login leaves the app. */
    @Test
    fun opensLoginAndFinishes() {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Only the class of the started activity is checked, not its extras.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The launcher finishes itself, so it is not left beneath the login screen.
        assertTrue(activity.isFinishing)
    }
}
