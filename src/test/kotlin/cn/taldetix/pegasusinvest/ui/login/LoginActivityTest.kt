package cn.taldetix.pegasusinvest.ui.login

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.common.AppHelper
import app.network.api.DownloadService
import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.data.util.ServerManager
import com.lighthorse.tmzt.R
import com.lighthorse.tmzt.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testutil.StubServerRule
import testutil.TestServer
import testutil.click
import testutil.waitUntil
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/** Runs what the tap posted to the main looper (the countdown's first tick). */
internal fun tap(view: View) {
    view.performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** Waits for the latest toast to read [text]. */
internal fun waitForToast(text: String) = try {
    waitUntil { ShadowToast.getTextOfLatestToast() == text }
} catch (e: AssertionError) {
    throw AssertionError("toast \"$text\" not shown; latest: \"${ShadowToast.getTextOfLatestToast()}\"")
}

internal fun Activity.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)

internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Every text shown in the latest dialog (title, message view, custom view). */
internal fun dialogTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    ShadowAlertDialog.getLatestAlertDialog()?.window?.decorView?.let { walk(it) }
    return out
}

/** Built screens, destroyed after each test so their broadcast receivers do not outlive it. */
internal val built = mutableListOf<ActivityController<*>>()

internal fun <T : Activity> build(cls: Class<T>, intent: Intent): T =
    Robolectric.buildActivity(cls, intent).also { built += it }.setup().get()

internal fun destroyBuilt() {
    built.forEach { runCatching { it.pause().stop().destroy() } }
    built.clear()
}

internal fun startedNext(a: Activity): Intent? = shadowOf(a).nextStartedActivity

internal fun waitForStart(a: Activity): Intent {
    var started: Intent? = null
    waitUntil { started = startedNext(a); started != null }
    return started!!
}

/** The login screen (LoginActivity) as the launcher opens it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val server = StubServerRule()

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("sp_data", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        prefs.edit().clear().putBoolean("is_privacy_show", false).commit()
        AppHelper.loginCodeSentTime = 0
    }

    @After
    fun tearDown() = destroyBuilt()

    private fun open(extras: Bundle? = null): LoginActivity {
        val intent = Intent(app, LoginActivity::class.java)
        extras?.let { intent.putExtras(it) }
        return build(LoginActivity::class.java, intent)
    }

    @Test
    fun restoresSavedSessionButNotAfterLogout() {
        prefs.edit().putString("session_code_release", "saved-token").commit()
        val a = open()
        assertEquals(MainActivity::class.java.name, startedNext(a)?.component?.className)
        assertTrue(a.isFinishing)
        assertEquals("saved-token", AppHelper.token)
        assertTrue(AppHelper.loggedIn)

        AppHelper.clearUserData()
        val b = open(Bundle().apply { putBoolean("is_logout", true) })
        assertNull(startedNext(b))
        assertFalse(b.isFinishing)
        assertEquals("", AppHelper.token)
    }

    @Test
    fun privacyDialogOnFirstLaunchUntilAgreed() {
        prefs.edit().remove("is_privacy_show").commit()
        open()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialogTexts().any { it.contains(app.getString(R.string.privacy_dialog_content3)) })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(prefs.getBoolean("is_privacy_show", true))
        ShadowAlertDialog.reset()
        open()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun loginButtonNeedsValidPhoneOfRegionAndPasswordOrCode() {
        prefs.edit().putString("user_account", "13800000001").commit()
        val a = open()
        val button = a.findViewById<View>(R.id.btn_login)
        assertEquals("13800000001", a.text(R.id.et_login_phone))
        assertFalse(button.isEnabled)
        a.edit(R.id.et_login_pwd, "abc12345")
        assertTrue(button.isEnabled)
        a.edit(R.id.et_login_phone, "1380000000")
        assertFalse(button.isEnabled)

        // code mode: the code field replaces the password field
        a.edit(R.id.et_login_phone, "13800000001")
        a.findViewById<View>(R.id.tv_login_switch_way).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.group_code).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.group_pwd).visibility)
        assertEquals(app.getString(R.string.login_pwd_way), a.text(R.id.tv_login_switch_way))
        assertFalse(button.isEnabled)
        a.edit(R.id.et_login_code, "123456")
        assertTrue(button.isEnabled)

        // Hong Kong from the region dropdown takes 8-digit numbers
        a.edit(R.id.et_login_phone, "91234567")
        assertFalse(button.isEnabled)
        a.findViewById<View>(R.id.tv_login_trance).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView
            .findViewById<RecyclerView>(R.id.rv_pop_dropdown)
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 600)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(app.resources.getStringArray(R.array.phone_type)[1], a.text(R.id.tv_login_trance))
        assertTrue(button.isEnabled)
    }

    @Test
    fun passwordLoginShowsServerErrorThenKeepsTokenAndOpensMain() {
        val a = open()
        a.edit(R.id.et_login_phone, "13800000001")
        a.edit(R.id.et_login_pwd, "wrong999")
        a.findViewById<View>(R.id.btn_login).performClick()
        waitForToast("密码错误")
        assertNull(startedNext(a))
        assertEquals("", AppHelper.token)

        a.edit(R.id.et_login_pwd, "abc12345")
        click(a.findViewById(R.id.btn_login))
        assertEquals(MainActivity::class.java.name, waitForStart(a).component?.className)
        assertTrue(a.isFinishing)
        assertTrue(AppHelper.loggedIn && AppHelper.token.isNotEmpty())
        assertEquals(AppHelper.token, prefs.getString("session_code_release", null))
        assertEquals("13800000001", prefs.getString("user_account", null))
    }

    @Test
    fun passwordEyeShowsAndHidesText() {
        val a = open()
        val pwd = a.findViewById<EditText>(R.id.et_login_pwd)
        pwd.setText("abc12345")
        val hidden = pwd.transformationMethod
        a.findViewById<View>(R.id.iv_login_pwd_mask).performClick()
        assertTrue(pwd.transformationMethod !== hidden)
        assertEquals(8, pwd.selectionEnd)
        a.findViewById<View>(R.id.iv_login_pwd_mask).performClick()
        assertTrue(pwd.transformationMethod === hidden)
    }

    @Test
    fun smsCodeWithCountdownLogsIn() {
        val a = open()
        val getCode = a.findViewById<TextView>(R.id.tv_login_get_code)
        a.findViewById<View>(R.id.tv_login_switch_way).performClick()
        // an unknown number: the server's message, and the button is free again at once
        a.edit(R.id.et_login_phone, "13911112222")
        getCode.performClick()
        waitForToast("该账号未注册")
        waitUntil { getCode.isEnabled }
        assertEquals(app.getString(R.string.login_get_code), getCode.text.toString())

        a.edit(R.id.et_login_phone, "13800000001")
        tap(getCode)
        assertEquals("59s", getCode.text.toString())
        assertFalse(getCode.isEnabled)
        waitUntil { TestServer.lastCode("13800000001", 1) != null }
        a.edit(R.id.et_login_code, TestServer.lastCode("13800000001", 1)!!)
        a.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(MainActivity::class.java.name, waitForStart(a).component?.className)
        assertTrue(AppHelper.token.isNotEmpty())
        assertEquals(AppHelper.token, prefs.getString("session_code_release", null))
    }

    @Test
    fun wechatWithoutTheAppShowsHint() {
        val a = open()
        a.findViewById<View>(R.id.iv_login_wechat).performClick()
        assertEquals(app.getString(R.string.hint_wx_not_install), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wechatCallbackHandsTheAuthCodeOn() {
        val codes = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                codes += intent.getStringExtra("data")
            }
        }, IntentFilter("wechat_oauthed"))
        fun answer(errCode: Int): WXEntryActivity {
            val resp = SendAuth.Resp().apply { this.errCode = errCode; code = "wx-code-$errCode"; state = "wechat_sdk_demo_test" }
            val bundle = Bundle().also { resp.toBundle(it) }
            // the intent WeChat sends back, checksum made by the SDK's own channel helper
            val content = "weixin://sendresp?appid="
            val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.a")
                .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java)
                .invoke(null, content, 638058496, "com.tencent.mm") as ByteArray
            val intent = Intent(app, WXEntryActivity::class.java).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 638058496)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", checksum)
                .putExtra("_wxapi_command_type", 1)
            return build(WXEntryActivity::class.java, intent)
        }
        assertTrue(answer(0).isFinishing)
        assertEquals(listOf<String?>("wx-code-0"), codes)
        // refused (-4) sends nothing
        assertTrue(answer(-4).isFinishing)
        assertEquals(1, codes.size)
    }

    @Test
    fun wechatLoginOffersRegistrationUntilBoundThenLogsIn() {
        // WeChat's web API (its sign-in service, outside this host) answers the app's two raw requests
        val asked = mutableListOf<String>()
        DownloadService.instance = object : DownloadService {
            override suspend fun downloadFile(fileUrl: String): Response<ResponseBody> {
                asked += fileUrl
                val q = Uri.parse(fileUrl)
                val body = q.getQueryParameter("code")?.let {
                    if (it == "used") """{"errcode":40163,"errmsg":"code been used"}""" else """{"access_token":"t-$it","openid":"$it"}"""
                } ?: """{"openid":"${q.getQueryParameter("openid")}","nickname":"WxUser","headimgurl":""}"""
                return Response.success(body.toResponseBody())
            }
        }
        try {
            val a = open()
            fun oauthed(code: String) = AppHelper.sendLocalBroadcast(app, Intent("wechat_oauthed").putExtra("data", code))
            // a code used before gets WeChat's error object: the failure is shown and no profile is asked for
            oauthed("used")
            waitUntil { ShadowToast.getTextOfLatestToast()?.contains("access_token") == true }
            assertFalse(asked.any { "userinfo" in it })
            oauthed("wx-open-new")
            waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val register = startedNext(a)!!
            assertEquals(RegisterActivity::class.java.name, register.component?.className)
            assertEquals("wx-open-new", (register.getSerializableExtra("data_object") as WxLoginInfo).openId)

            oauthed("wx-open-alice")
            assertEquals(MainActivity::class.java.name, waitForStart(a).component?.className)
            assertTrue(AppHelper.loggedIn && AppHelper.token.isNotEmpty())
        } finally {
            DownloadService.instance = null
        }
    }

    @Test
    fun linksBroadcastsAndExitDialog() {
        val a = open()
        a.findViewById<View>(R.id.tv_login_reset_pwd).performClick()
        assertEquals(ForgetPwdActivity::class.java.name, startedNext(a)?.component?.className)
        waitUntil { ServerManager.staticAddress != null } // the screen loads the agreement addresses
        click(a.findViewById(R.id.tv_to_register))
        val agreement = startedNext(a)!!
        assertEquals(ServerManager.serverPath + "h5/privacy.html", agreement.getStringExtra("key_url"))
        assertEquals(FunctionActivity::class.java.name, agreement.component?.className)
        assertEquals(18, agreement.getIntExtra("flag", -1))
        assertEquals(app.getString(R.string.privacy_dialog_title), agreement.getStringExtra("pageTitle"))

        AppHelper.sendLocalBroadcast(app, Intent("broadcast.goto.login").putExtra("mobile", "13800000002"))
        waitUntil { a.text(R.id.et_login_phone) == "13800000002" }

        a.onBackPressed()
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialogTexts().contains(app.getString(R.string.login_exit_app)))
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(exit.isShowing)
        assertFalse(a.isFinishing)

        AppHelper.sendLocalBroadcastAction(app, "broadcast.LOGIN_SUCCESS")
        waitUntil { a.isFinishing }
    }
}
