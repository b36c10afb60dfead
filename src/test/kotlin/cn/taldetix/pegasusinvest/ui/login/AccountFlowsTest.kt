package cn.taldetix.pegasusinvest.ui.login

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.common.AppHelper
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.web.WebActivity
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.StubServerRule
import testutil.TestServer
import testutil.click
import testutil.waitUntil

/** Registration, forgotten password and password change, from the screens that open them. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowsTest {
    @get:Rule
    val server = StubServerRule()

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("sp_data", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        prefs.edit().clear().putBoolean("is_privacy_show", false).commit()
        AppHelper.registerCodeSentTime = 0
        AppHelper.resetPwdCodeSentTime = 0
    }

    @After
    fun tearDown() = destroyBuilt()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T = build(cls, intent)

    private fun login() = start(LoginActivity::class.java, Intent(app, LoginActivity::class.java))

    private fun progressShowing() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    @Test
    fun registerThroughAgreementCodeCheckAndPassword() {
        val login = login()
        login.findViewById<View>(R.id.tv_to_register).performClick()
        val host = start(FunctionActivity::class.java, startedNext(login)!!)
        val agree = host.findViewById<View>(R.id.btn_privacy_agree)
        assertFalse(agree.isEnabled)
        host.findViewById<WebView>(R.id.web_privacy).scrollTo(0, 40)
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertTrue(host.isFinishing)

        val reg = start(RegisterActivity::class.java, startedNext(host)!!)
        waitUntil { ServerManager.staticAddress != null }
        val submit = reg.findViewById<View>(R.id.btn_register)
        val phone = "13900000009"
        reg.edit(R.id.et_register_phone, phone) // the default region is +86
        tap(reg.findViewById(R.id.tv_register_get_code))
        assertEquals("59s", reg.text(R.id.tv_register_get_code))
        waitUntil { TestServer.lastCode(phone, 2) != null }
        val code = TestServer.lastCode(phone, 2)!!
        reg.edit(R.id.et_register_code, code)
        assertFalse(submit.isEnabled)
        reg.findViewById<CheckBox>(R.id.cb_register).isChecked = true
        assertTrue(submit.isEnabled)
        submit.performClick()
        val page = waitForStart(reg)
        assertEquals(WebActivity::class.java.name, page.component?.className)
        assertEquals(ServerManager.registerProtocolUrl, page.getStringExtra("url"))
        assertTrue(ServerManager.registerProtocolUrl.isNotEmpty())
        shadowOf(reg).receiveResult(page, Activity.RESULT_OK, Intent().putExtra("isAllRead", true))
        val next = startedNext(reg)!!
        assertEquals(0, next.getIntExtra("flag", -1))
        assertEquals(RegisterBean(phone, code, ""), next.getSerializableExtra("data_object"))

        val setPwd = start(FunctionActivity::class.java, next)
        val done = setPwd.findViewById<View>(R.id.btn_set_pwd_submit)
        setPwd.edit(R.id.et_confirm_pwd, "abc12346")
        setPwd.edit(R.id.et_set_pwd, "abc12345")
        assertTrue(done.isEnabled)
        done.performClick()
        assertTrue(dialogTexts().contains(app.getString(R.string.hint_set_pwd_not_match)))
        assertFalse(progressShowing())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        setPwd.edit(R.id.et_set_pwd, "abcdefgh")
        setPwd.edit(R.id.et_confirm_pwd, "abcdefgh")
        click(done)
        assertEquals(app.getString(R.string.set_pwd_rule), ShadowToast.getTextOfLatestToast())
        assertFalse(progressShowing())
        setPwd.edit(R.id.et_set_pwd, "abc12345")
        setPwd.edit(R.id.et_confirm_pwd, "abc12345")
        click(done)
        waitForToast(app.getString(R.string.hint_register_success))
        assertTrue(setPwd.isFinishing)
        // the login screen gets the new number and the account logs in
        waitUntil { login.text(R.id.et_login_phone) == phone }
        login.edit(R.id.et_login_pwd, "abc12345")
        click(login.findViewById(R.id.btn_login))
        assertEquals(MainActivity::class.java.name, waitForStart(login).component?.className)
    }

    @Test
    fun registerRefusesTakenNumberAndWrongCode() {
        val reg = start(RegisterActivity::class.java, Intent(app, RegisterActivity::class.java))
        reg.edit(R.id.et_register_phone, "13800000001")
        reg.findViewById<View>(R.id.tv_register_get_code).performClick()
        waitForToast("该账号已注册或已绑定")
        waitUntil { reg.text(R.id.tv_register_get_code) == app.getString(R.string.login_get_code) }
        reg.edit(R.id.et_register_phone, "13900000008")
        reg.edit(R.id.et_register_code, "000000")
        reg.findViewById<CheckBox>(R.id.cb_register).isChecked = true
        reg.findViewById<View>(R.id.btn_register).performClick()
        waitForToast("验证码错误或已过期")
        assertTrue(startedNext(reg) == null)
    }

    @Test
    fun forgotPasswordByPhoneSetsNewPasswordAndLogsIn() {
        val login = login()
        login.findViewById<View>(R.id.tv_login_reset_pwd).performClick()
        val fp = start(ForgetPwdActivity::class.java, startedNext(login)!!)
        val service = String.format(app.getString(R.string.forget_pwd_customer_service), "400-800-1234")
        waitUntil { fp.text(R.id.tv_reset_customer_service) == service }
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        fp.findViewById<View>(R.id.tv_reset_customer_service).performClick()
        val dial = startedNext(fp)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel://400-800-1234", dial.dataString)

        val phone = "13800000002"
        fp.edit(R.id.et_forget_phone, phone)
        tap(fp.findViewById(R.id.tv_forget_get_code))
        assertEquals("59s", fp.text(R.id.tv_forget_get_code))
        waitForToast(app.getString(R.string.hint_code_send_to_mobile))
        fp.edit(R.id.et_forget_code, TestServer.lastCode(phone, 3)!!)
        assertTrue(fp.findViewById<View>(R.id.btn_forget_submit).isEnabled)
        click(fp.findViewById(R.id.btn_forget_submit))
        val next = waitForStart(fp)
        assertEquals(1, next.getIntExtra("flag", -1))

        val host = start(FunctionActivity::class.java, next)
        assertEquals(View.GONE, host.findViewById<View>(R.id.group_modify_pwd).visibility)
        assertEquals(app.getString(R.string.update_pwd_and_login), host.text(R.id.btn_update_pwd_submit))
        host.edit(R.id.et_update_new_pwd, "new12345")
        host.edit(R.id.et_update_pwd_confirm, "new12345")
        host.findViewById<View>(R.id.btn_update_pwd_submit).performClick()
        assertEquals(MainActivity::class.java.name, waitForStart(host).component?.className)
        assertTrue(AppHelper.token.isNotEmpty())
        assertEquals(AppHelper.token, prefs.getString("session_code_release", null))
        assertTrue(fp.isFinishing && login.isFinishing)
    }

    @Test
    fun forgotPasswordByEmailSendsCode() {
        val fp = start(ForgetPwdActivity::class.java, Intent(app, ForgetPwdActivity::class.java))
        fp.findViewById<View>(R.id.tv_forget_reset_way).performClick()
        assertEquals(View.VISIBLE, fp.findViewById<View>(R.id.group_email).visibility)
        assertEquals(View.GONE, fp.findViewById<View>(R.id.group_forget_phone).visibility)
        assertEquals(app.getString(R.string.forget_pwd_email), fp.text(R.id.tv_forget_pwd_trance))
        fp.edit(R.id.et_forget_email, "alice@")
        fp.findViewById<View>(R.id.tv_forget_send_email).performClick()
        assertEquals(app.getString(R.string.hint_input_correct_email), ShadowToast.getTextOfLatestToast())
        fp.edit(R.id.et_forget_email, "alice@example.com")
        tap(fp.findViewById(R.id.tv_forget_send_email))
        assertEquals("59s", fp.text(R.id.tv_forget_send_email))
        waitForToast(app.getString(R.string.hint_code_send_to_email))
        fp.edit(R.id.et_forget_code, TestServer.lastCode("alice@example.com", 3)!!)
        assertTrue(fp.findViewById<View>(R.id.btn_forget_submit).isEnabled)
    }

    @Test
    fun changePasswordFromProfile() {
        TestServer.login("13800000001")
        FunctionActivity.launchWithTitle(app, 6, dat = RegisterBean("13800000001", "999"))
        val host = start(FunctionActivity::class.java, shadowOf(app).nextStartedActivity)
        val submit = host.findViewById<TextView>(R.id.btn_update_pwd_submit)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.et_update_old_pwd).visibility)
        host.edit(R.id.et_update_old_pwd, "abc12345")
        host.edit(R.id.et_update_new_pwd, "new12345")
        assertFalse(submit.isEnabled)
        host.edit(R.id.et_update_pwd_confirm, "new12346")
        submit.performClick()
        assertTrue(dialogTexts().contains(app.getString(R.string.hint_pwd_not_match)))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        host.edit(R.id.et_update_old_pwd, "wrong999")
        host.edit(R.id.et_update_pwd_confirm, "new12345")
        click(submit)
        waitForToast("原密码错误")

        host.edit(R.id.et_update_old_pwd, "abc12345")
        click(submit)
        waitUntil { dialogTexts().contains(app.getString(R.string.profile_modify_pwd_success)) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.isFinishing)
    }
}
