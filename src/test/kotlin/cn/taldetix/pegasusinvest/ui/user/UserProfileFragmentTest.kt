/*
 * Runs the personal-centre screen of FunctionActivity under Robolectric against the StubServerRule
 * server, with one scenario per test: reading the profile, rebinding the email with a mailed code,
 * logging out, binding a WeChat account and sending an identity authorisation. Each test first
 * calls open. open lets FunctionActivity.launchWithTitle build its own intent, then creates the
 * activity from that intent, so the extras match what the app itself sets. Server effects are read
 * from TestServer's store. Asynchronous results are awaited with until on toasts and row text.
 * freshRoots runs before every test so that file roots read earlier do not carry into the photo
 * upload.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import app.network.api.DownloadService
import java.time.Duration
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response
import android.widget.CheckBox
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.taldetix.pegasusinvest.ui.web.WebActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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
import testutil.click
import testutil.until
import testutil.freshFileProviderRoots

/** The personal centre (FunctionActivity flag 5) as the user centre opens it, signed in as Alice. */
@RunWith(RobolectricTestRunner::class)
class UserProfileFragmentTest {
    /**
     * The rule starts with the same mobile as open's default UserInfo, so the profile shown and
     * the server session belong to one account. Tests for the second account call TestServer.login
     * with its mobile before opening the screen.
     */
    @get:Rule
    val server = StubServerRule("13800000001")

    /**
     * The application context serves three purposes: it launches the screen, its shadow records
     * the started intent, and it resolves the string resources compared against toasts.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun freshRoots() = freshFileProviderRoots()

    /**
     * The default profile has every field filled, so the account, name, email and third-party rows
     * all have text to check.
     */
    private fun open(
        info: UserInfo = UserInfo("13800000001", "Alice", "alice@example.com", "AliceWx", "http://127.0.0.1/img/a.png", 2)
    ): FunctionActivity {
        // launchWithTitle only starts an activity on the application context. Robolectric records
        // that intent instead of creating the activity, so the next line takes the intent, and
        // setup() drives the activity through create, start and resume.
        FunctionActivity.launchWithTitle(app, 5, dat = info)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the text as a plain String so it compares equal to the string literals in the
     * assertions.
     */
    private fun text(a: FunctionActivity, id: Int) = a.findViewById<TextView>(id).text.toString()


    @Test
    fun showsProfileAndOpensPasswordChange() {
        val a = open()
        // Each row shows the field of the UserInfo that open passed in.
        assertEquals("13800000001", text(a, R.id.tv_up_account))
        assertEquals("Alice", text(a, R.id.tv_up_user_name))
        assertEquals("alice@example.com", text(a, R.id.tv_up_email))
        assertEquals("AliceWx", text(a, R.id.tv_up_third_party))

        // The change-password row must start flag 6 of FunctionActivity, carrying a RegisterBean
        // whose mobile is the account on screen.
        click(a.findViewById(R.id.tv_up_modify_pwd))
        val started = shadowOf(a).nextStartedActivity
        assertEquals(6, started.getIntExtra("flag", 0))
        assertEquals("13800000001", (started.getSerializableExtra("data_object") as RegisterBean).mobile)
    }

    @Test
    fun bindsNewEmailWithCodeSentToIt() {
        val a = open()
        // The email row opens an AlertDialog already filled with the current email.
        click(a.findViewById(R.id.cl_up_email))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val email = dialog.findViewById<EditText>(R.id.et_edit_email)
        assertEquals("alice@example.com", email.text.toString())

        // an invalid address sends nothing
        email.setText("alice2")
        click(dialog.findViewById(R.id.tv_email_get_code))
        // The address check runs before any request, so the toast is already there without
        // waiting.
        assertEquals(app.getString(R.string.hint_input_correct_email), ShadowToast.getTextOfLatestToast())

        email.setText("alice2@example.com")
        val getCode = dialog.findViewById<TextView>(R.id.tv_email_get_code)
        click(getCode)
        // The code request is asynchronous, so the test waits for its toast before checking that
        // the button is disabled and counting down in seconds.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_code_send_to_email) }
        assertFalse(getCode.isEnabled)
        assertTrue(getCode.text.endsWith(" s"))

        // Uses the code the server last issued for the new address, so the positive button submits
        // a code the server accepts.
        dialog.findViewById<EditText>(R.id.et_edit_e_code).setText(TestServer.lastCode("alice2@example.com", 4))
        // The submit is checked at three levels in turn: the success toast, the updated email row,
        // and the server's stored record.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_submit_success) }
        until { text(a, R.id.tv_up_email) == "alice2@example.com" }
        assertEquals("alice2@example.com", TestServer.start().store.user(1).email)

        // leaving the screen while the code countdown runs: its end no longer reaches the fragment
        a.supportFragmentManager.run { beginTransaction().remove(fragments.filterIsInstance<UserProfileFragment>().single()).commitNow() }
        // Moves the main looper clock 61 seconds ahead so the countdown's remaining ticks and its
        // finish all run. No assertion follows, so the test fails here only if one of them throws
        // after the fragment is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    }

    @Test
    fun logoutReturnsToLogin() {
        val a = open()
        // The exit button only asks for confirmation. The logout happens on the dialog's positive
        // button.
        click(a.findViewById(R.id.btn_up_exit))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        // The login screen gets is_logout set, and the profile's activity is finishing at the
        // moment it is started.
        assertTrue(started.getBooleanExtra("is_logout", false))
        assertTrue(a.isFinishing)
        // the server logout ran, then the local session was cleared
        until { !AppHelper.loggedIn && AppHelper.token.isEmpty() }
    }

    @Test
    fun bindsWechatAccount() {
        // Signs the server in as the second account, so the bind request further down is stored
        // under that user.
        TestServer.login("13800000002")
        val a = open(UserInfo("13800000002", "Bob", "", "", "", 1))
        // Without the WeChat app the tap only shows a toast. The sign-in result is therefore
        // delivered through the local broadcast below.
        click(a.findViewById(R.id.cl_up_third_party))
        assertEquals(app.getString(R.string.hint_wx_not_install), ShadowToast.getTextOfLatestToast()) // no WeChat on this host
        // a code used before gets WeChat's error object from its token service: failure, and no profile is asked for
        val asked = mutableListOf<String>()
        // For the try block, every download answers with WeChat's error object and adds its URL to
        // asked. That list lets the test show that no user-info URL was requested.
        DownloadService.instance = object : DownloadService {
            override suspend fun downloadFile(fileUrl: String): Response<ResponseBody> =
                Response.success("""{"errcode":40163,"errmsg":"code been used"}""".toResponseBody()).also { asked += fileUrl }
        }
        try {
            // The wechat_oauthed broadcast carries the auth code in its data extra. The fragment
            // receives the WeChat sign-in result this way.
            AppHelper.sendLocalBroadcast(app, Intent("wechat_oauthed").putExtra("data", "used"))
            until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_get_wx_info_failed) }
            assertFalse(asked.any { "userinfo" in it })
        } finally {
            // Reset in finally so that a failed assertion does not leave the replaced service in
            // place for later tests.
            DownloadService.instance = null
        }
        // WeChat's own web service (outside this host) answers the auth code with the account
        val profile = a.supportFragmentManager.fragments.filterIsInstance<UserProfileFragment>().single()
        // Setting wxLoginResult on the view model skips the exchange with WeChat. The fragment
        // then shows a confirmation dialog, and its positive button sends the bind.
        profile.viewModel.wxLoginResult.value = Resource.success(1515, WxLoginInfo("wx-open-bob", "BobWx", "http://127.0.0.1/img/b.png"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_bind_wx_success) }
        // The openId on the server record proves the bind reached the server before the row text
        // is checked.
        assertEquals("wx-open-bob", TestServer.start().store.user(2).openId)
        until { text(a, R.id.tv_up_third_party) == "BobWx" } // the profile is fetched again
    }

    @Test
    fun identityAuthorisationWithPhotoFromGallery() {
        TestServer.login("13800000002")
        // Storage permissions are granted in advance so that the gallery pick and upload do not
        // wait on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // the camera file sits under Pictures of the shared storage, as on a device
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        val a = open(UserInfo("13800000002", "Bob", "", "", "", 1))
        click(a.findViewById(R.id.cl_up_identity))
        // The dialog appears asynchronously, so the test waits for its file list to exist before
        // treating it as an AlertDialog.
        until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.rv_ua_file) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Taps confirm and reads the toast at once, so each validation message must appear
        // synchronously. The calls below follow the order in which the form checks its fields:
        // name, ID number, files, agreement.
        fun submitShows(@StringRes hint: Int) {
            click(confirm)
            assertEquals(app.getString(hint), ShadowToast.getTextOfLatestToast())
        }
        submitShows(R.string.profile_ua_username_hint)
        dialog.findViewById<EditText>(R.id.et_ua_name)!!.setText("Bob")
        val idNo = dialog.findViewById<EditText>(R.id.et_ua_id_no)!!
        idNo.setText("12345")
        // A 5-digit number fails the mainland ID check, and the 18-character number on the next
        // line passes it.
        submitShows(R.string.profile_mainland_id_illegal_hint)
        idNo.setText("110101199001011234")
        submitShows(R.string.profile_auth_file_hint)

        // a photo from the gallery is uploaded; its remove button takes it out again
        val files = dialog.findViewById<RecyclerView>(R.id.rv_ua_file)!!
        // Writes a real 40×30 PNG into the cache dir so that the Uri returned to the picker points
        // at a decodable image.
        val png = File(app.cacheDir, "id.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // count is the list size before the upload, and count − 1 is the position of the last
        // item, which acts as the add slot. Worked case: uploadPhoto(1) taps position 0, chooses
        // item 0 of the source dialog (the gallery), answers the picker with the PNG's Uri and
        // waits for 2 items.
        fun uploadPhoto(count: Int) {
            until { files.findViewHolderForAdapterPosition(count - 1) != null }
            click(files.findViewHolderForAdapterPosition(count - 1)!!.itemView)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            until { files.adapter!!.itemCount == count + 1 }
        }
        uploadPhoto(1)
        until { files.findViewHolderForAdapterPosition(0) != null }
        // After the upload the photo sits at position 0. Its delete icon removes it without
        // waiting, leaving only the add slot.
        files.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_uf_delete_file).performClick()
        assertEquals(1, files.adapter!!.itemCount)
        // Uploads again so that the request sent at the end carries exactly one image.
        uploadPhoto(1)

        submitShows(R.string.profile_agreement_uncheck_hint)
        dialog.findViewById<CheckBox>(R.id.cb_ua_agreement)!!.isChecked = true
        click(confirm)
        // the agreement page opens; once read to the end the form is sent
        val page = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        // Answering the agreement page with isAllRead true is what lets the form go out.
        // WebActivity returns that same extra when its page closes with isOk true.
        shadowOf(a).receiveResult(page, Activity.RESULT_OK, Intent().putExtra("isAllRead", true))
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_submit_success) }
        // The stored request must hold the valid ID number and one image; the deleted upload is
        // not counted.
        assertEquals("110101199001011234", TestServer.start().store.authRequests[2]!!["number"])
        assertEquals(1, (TestServer.start().store.authRequests[2]!!["images"] as List<*>).size)
    }
}
