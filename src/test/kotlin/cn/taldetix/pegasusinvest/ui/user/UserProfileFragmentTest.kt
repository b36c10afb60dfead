package cn.taldetix.pegasusinvest.ui.user

import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testutil.StubServerRule
import testutil.TestServer
import testutil.waitUntil

/** Waits for [condition] while the main looper's clock moves on (layout frames and posted delays run). */
private fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    condition()
}

/** The personal centre (FunctionActivity flag 5) as the user centre opens it, signed in as Alice. */
@RunWith(RobolectricTestRunner::class)
class UserProfileFragmentTest {
    @get:Rule
    val server = StubServerRule("13800000001")

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun open(): FunctionActivity {
        val info = UserInfo("13800000001", "Alice", "alice@example.com", "AliceWx", "http://127.0.0.1/img/a.png", 2)
        FunctionActivity.launchWithTitle(app, 5, dat = info)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()
    }

    private fun text(a: FunctionActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** One action a second gets through the fragment's click guard. */
    private fun click(view: View) {
        Thread.sleep(1_050)
        view.performClick()
    }

    @Test
    fun showsProfileAndOpensPasswordChange() {
        val a = open()
        assertEquals("13800000001", text(a, R.id.tv_up_account))
        assertEquals("Alice", text(a, R.id.tv_up_user_name))
        assertEquals("alice@example.com", text(a, R.id.tv_up_email))
        assertEquals("AliceWx", text(a, R.id.tv_up_third_party))

        click(a.findViewById(R.id.tv_up_modify_pwd))
        val started = shadowOf(a).nextStartedActivity
        assertEquals(6, started.getIntExtra("flag", 0))
        assertEquals("13800000001", (started.getSerializableExtra("data_object") as RegisterBean).mobile)
    }

    @Test
    fun bindsNewEmailWithCodeSentToIt() {
        val a = open()
        click(a.findViewById(R.id.cl_up_email))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val email = dialog.findViewById<EditText>(R.id.et_edit_email)
        assertEquals("alice@example.com", email.text.toString())

        // an invalid address sends nothing
        email.setText("alice2")
        click(dialog.findViewById(R.id.tv_email_get_code))
        assertEquals(app.getString(R.string.hint_input_correct_email), ShadowToast.getTextOfLatestToast())

        email.setText("alice2@example.com")
        val getCode = dialog.findViewById<TextView>(R.id.tv_email_get_code)
        click(getCode)
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_code_send_to_email) }
        assertFalse(getCode.isEnabled)
        assertTrue(getCode.text.endsWith(" s"))

        dialog.findViewById<EditText>(R.id.et_edit_e_code).setText(TestServer.lastCode("alice2@example.com", 4))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_submit_success) }
        until { text(a, R.id.tv_up_email) == "alice2@example.com" }
        assertEquals("alice2@example.com", TestServer.start().store.user(1).email)
    }

    @Test
    fun logoutReturnsToLogin() {
        val a = open()
        click(a.findViewById(R.id.btn_up_exit))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("is_logout", false))
        assertTrue(a.isFinishing)
        // the server logout ran, then the local session was cleared
        until { !AppHelper.loggedIn && AppHelper.token.isEmpty() }
    }
}
