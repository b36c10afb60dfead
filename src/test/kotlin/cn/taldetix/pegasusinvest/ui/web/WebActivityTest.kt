/*
 * Checks WebActivity and its LiveClassWebActivity subclass by taking the page's role. The tests
 * push messages into the bridge's JavaScript interface, invoke WebView callbacks directly and
 * decode the app's answers from the last JavaScript it evaluated. open starts the screen through
 * WebActivity.start, builds it from the recorded intent and fires onPageFinished, so every test
 * begins with the bridge ready. pageCalls and command build the message the page would send, and
 * lastMessage parses the reply. setUp clears the theme preferences, the AppHelper session and the
 * file roots, so each test starts signed out with default settings.
 */
package cn.taldetix.pegasusinvest.ui.web

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.ProgressBar
import android.widget.TextView
import testutil.freshFileProviderRoots
import testutil.waitUntil
import app.common.AppHelper
import app.common.ImagePicker
import app.web.handlers.ContentResizer
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.jsbridge.BridgeWebView
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.utils.ImageHelper
import com.lighthorse.tmzt.R
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * WebActivity / LiveClassWebActivity as the app opens them. No page runs under Robolectric: the tests play the
 * page's part of the bridge (its messages to the JS interface, the WebView callbacks) and read what the app
 * evaluates in the page.
 */
@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Uses commit rather than apply so the cleared values are written before any activity
        // reads them.
        app.getSharedPreferences("theme_data", Context.MODE_PRIVATE).edit().clear().commit()
        // The session lives in global AppHelper fields, so a session left signed in by another
        // test would change what getUserInfo returns.
        AppHelper.loggedIn = false
        AppHelper.token = ""
        AppHelper.userInfo = null
        // as on a device, the public Pictures folder (the file chooser's camera file) lies in external storage, the
        // FileProvider's external-path root; FileProvider keeps the roots it read in an earlier test: drop them
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        freshFileProviderRoots()
    }

    /**
     * Drains the tasks queued on the main looper. Every send through the bridge is followed by
     * this call before its effect is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the page screen the way WebActivity.start does, the page's document loaded. */
    private fun open(url: String, title: String = "", cls: Class<out WebActivity> = WebActivity::class.java): WebActivity {
        // start only records an intent on the application's shadow. Building from that intent
        // keeps the url, title and class extras that start put in.
        WebActivity.start(app, url, title, clazz = cls)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // The safe call skips onPageFinished when the activity holds no webView. Otherwise firing
        // it injects the bridge, which lets the messages queued at resume reach the page.
        activity.webView?.let { shadowOf(it).webViewClient.onPageFinished(it, url) }
        idle()
        return activity
    }

    /** The page calls a native handler, as WebViewJavascriptBridge.callHandler does. */
    private fun pageCalls(webView: BridgeWebView, handler: String, data: String) {
        // The callbackId is fixed at cb_1. A reply names it as its responseId.
        val message = JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "cb_1")
        val receiver = shadowOf(webView).getJavascriptInterface(BridgeWebView.JS_INTERFACE)
        // getJavascriptInterface returns the receiver only as an object, so its send method is
        // found and invoked by reflection.
        receiver.javaClass.getDeclaredMethod("send", String::class.java).apply { isAccessible = true }
            .invoke(receiver, message.toString())
        idle()
    }

    /**
     * params always becomes a JSON object, {} when no pairs are given. A test that needs params
     * absent writes its message by hand.
     */
    private fun command(activity: WebActivity, command: String, content: String, vararg params: Pair<String, String>) =
        pageCalls(activity.webView!!, "executeNative", JSONObject().put("command", command).put("content", content)
            .put("params", JSONObject(params.toMap())).toString())

    /** The last message the app sent to the page. */
    private fun lastMessage(webView: BridgeWebView): JSONObject {
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The bridge passes its message as a JavaScript string literal, e.g.
        // _handleMessageFromNative("{\"handlerName\":…}");. The argument is cut out between the
        // call and the last ");", read once as a JSON string token, then parsed again as the
        // object.
        val arg = js.substringAfter("WebViewJavascriptBridge._handleMessageFromNative(").substringBeforeLast(");")
        return JSONObject(JSONTokener(arg).nextValue() as String)
    }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.tv_app_title).text.toString()

    @Test
    fun opensUrlWithTitleProgressAndPageTitle() {
        val activity = open("http://127.0.0.1/h5/service.html", "服务协议")
        val webView = activity.webView!!
        assertEquals("http://127.0.0.1/h5/service.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertEquals("服务协议", title(activity))
        // once the document is loaded the bridge is injected, then what onResume sent reaches the page
        assertEquals("executeJS", lastMessage(webView).getString("handlerName"))
        assertEquals("deselectPhoto", JSONObject(lastMessage(webView).getString("data")).getString("name"))

        val chrome = shadowOf(webView).webChromeClient
        chrome.onProgressChanged(webView, 40)
        val bar = activity.findViewById<ProgressBar>(R.id.web_progressbar)
        assertEquals(40, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        chrome.onProgressChanged(webView, 100)
        // At 40 the bar shows that progress. At 100 it hides only after a delay, so the clock is
        // moved 300 ms ahead before checking for GONE.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals(View.GONE, bar.visibility)
        // A title the page reports replaces the title given at start.
        chrome.onReceivedTitle(webView, "Service")
        assertEquals("Service", title(activity))

        // a PDF address opens the native viewer instead
        val pdf = open("http://127.0.0.1/files/a.pdf", "Report")
        val started = shadowOf(pdf).nextStartedActivity
        assertEquals(FunctionActivity::class.java.name, started.component!!.className)
        assertEquals(15, started.getIntExtra("flag", 0))
        assertEquals("http://127.0.0.1/files/a.pdf", started.getStringExtra("key_url"))
        assertTrue(pdf.isFinishing)
    }

    @Test
    fun pageGetsConfigurationAndUserInfo() {
        // The stored values 4, 6 and 3 must reach the page as dark, zh-Hant and 3. raise comes out
        // red even though no key is stored for it.
        app.getSharedPreferences("theme_data", Context.MODE_PRIVATE).edit()
            .putInt("theme_config", 4).putInt("language_config", 6).putInt("font_size", 3).commit()
        val activity = open("http://127.0.0.1/h5/live.html")
        val webView = activity.webView!!
        // getUserConfiguration is answered as the reply to cb_1, not as a new executeJS message.
        command(activity, "msg", "getUserConfiguration")
        var reply = lastMessage(webView)
        assertEquals("cb_1", reply.getString("responseId"))
        val config = JSONObject(reply.getString("responseData"))
        assertEquals("dark", config.getString("theme"))
        assertEquals("zh-Hant", config.getString("language"))
        assertEquals(3, config.getInt("font_size"))
        assertEquals("red", config.getString("raise"))

        // The reply is built from AppHelper at the moment of the call, so changing the session
        // after the page has opened is enough.
        AppHelper.loggedIn = true
        AppHelper.token = "session-1"
        AppHelper.userInfo = UserInfo(mobile = "13800000001", nickName = "Alice")
        command(activity, "msg", "getUserInfo")
        reply = lastMessage(webView)
        val user = JSONObject(reply.getString("responseData"))
        assertTrue(user.getBoolean("isLogin"))
        assertEquals("13800000001", user.getString("mobile"))
        assertEquals("Alice", user.getString("nickName"))
        assertEquals("session-1", user.getString("sessionCode"))
    }

    @Test
    fun pageCommandsOpenNativeScreens() {
        // CALL_PHONE is granted before the page opens, so makeACall can go straight to the dial
        // intent checked below.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CALL_PHONE)
        val activity = open("http://127.0.0.1/h5/service.html")
        val shadow = shadowOf(activity)

        command(activity, "msg", "makeACall", "tel" to "10086")
        var next = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, next.action)
        assertEquals(Uri.parse("tel://10086"), next.data)

        // showFile opens the same flag 15 viewer as a PDF address, with the title from params
        // passed as pageTitle.
        command(activity, "msg", "showFile", "href" to "http://127.0.0.1/files/quarter-report.pdf", "title" to "Q")
        next = shadow.nextStartedActivity
        assertEquals(FunctionActivity::class.java.name, next.component!!.className)
        assertEquals(15, next.getIntExtra("flag", 0))
        assertEquals("Q", next.getStringExtra("pageTitle"))

        // A url command takes its address from content, not params, and opens a new WebActivity.
        command(activity, "url", "http://127.0.0.1/h5/live-detail.html")
        next = shadow.nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        assertEquals("http://127.0.0.1/h5/live-detail.html", next.getStringExtra("url"))

        // loadEarnCreditsPage marks the screen it starts with key_from earn_credits.
        command(activity, "msg", "loadEarnCreditsPage", "url" to "http://127.0.0.1/h5/auth.html", "isPDf" to "false")
        next = shadow.nextStartedActivity
        assertEquals("earn_credits", next.getStringExtra("key_from"))

        // page links of a live class open another live-class page
        val live = open("http://127.0.0.1/h5/live.html", cls = LiveClassWebActivity::class.java)
        command(live, "url", "http://127.0.0.1/h5/live-detail.html?id=2")
        assertEquals(LiveClassWebActivity::class.java.name, shadowOf(live).nextStartedActivity.component!!.className)
    }

    @Test
    fun datePickerSendsTheChosenDateToThePage() {
        val activity = open("http://127.0.0.1/h5/service.html")
        // The dialog opens on the given date. DatePicker months are zero-based, so March reads as
        // 2.
        command(activity, "msg", "openDatepicker", "date" to "2024-03-05")
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(2024, dialog.datePicker.year)
        assertEquals(2, dialog.datePicker.month)
        // Confirming sends the date back as an executeJS call to getDateVal, in the same form it
        // arrived in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val sent = lastMessage(activity.webView!!)
        assertEquals("executeJS", sent.getString("handlerName"))
        val call = JSONObject(sent.getString("data"))
        assertEquals("getDateVal", call.getString("name"))
        assertEquals("2024-03-05", call.getString("params"))
    }

    @Test
    fun closeAndReturnEndThePageWithTheReadResult() {
        val activity = open("http://127.0.0.1/h5/register.html")
        // closeWeb with isOk true finishes with RESULT_OK and isAllRead true. This is the result
        // the profile test feeds back to its identity form.
        command(activity, "view", "closeWeb", "isOk" to "true")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("isAllRead", false))

        val noParams = open("http://127.0.0.1/h5/register.html")
        // Written by hand so the message has no params at all. Reading isAllRead with a default of
        // true and getting false shows the extra is set to false, not simply missing.
        pageCalls(noParams.webView!!, "executeNative", """{"command":"view","content":"closeWeb"}""")
        assertTrue(noParams.isFinishing)
        assertFalse(shadowOf(noParams).resultIntent.getBooleanExtra("isAllRead", true))

        val other = open("http://127.0.0.1/h5/service.html")
        // returnUpPage finishes the screen.
        command(other, "msg", "returnUpPage")
        assertTrue(other.isFinishing)
    }

    @Test
    fun backLeavesVideoThenHistoryThenCloses() {
        val activity = open("http://127.0.0.1/h5/live.html", cls = LiveClassWebActivity::class.java)
        val webView = activity.webView!!
        // LiveClassWebActivity starts in portrait, and showing a full-screen custom view frees the
        // orientation to USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        var hidden = false
        // The lambda is the CustomViewCallback, and calling it sets hidden.
        shadowOf(webView).webChromeClient.onShowCustomView(View(activity)) { hidden = true }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
        val back = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        // Back is handled in onKeyUp in priority order. First it hides the custom view: it calls
        // the callback, clears customView and restores portrait. Next it goes back in page history
        // while there is any. Only then does it finish.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back)
        assertTrue(hidden)
        assertNull(activity.customView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        shadowOf(webView).setCanGoBack(true)
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)

        val other = open("http://127.0.0.1/h5/service.html")
        // The title bar's back view also finishes a page that has no history.
        other.findViewById<View>(R.id.tv_app_back).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun keyboardShrinksThePageToTheVisibleArea() {
        val activity = open("http://127.0.0.1/h5/service.html")
        // Child 0 of the content frame is the page layout whose height gets set. With the display
        // at half the root height, a global layout sets that height to the visible half plus
        // ContentResizer.statusBarHeight. For example, a 1000 px root gives 500 plus the status
        // bar height.
        val page = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val rootHeight = page.rootView.height
        // the keyboard covers the lower half of the window
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(rootHeight / 2)
        page.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(rootHeight / 2 + ContentResizer.statusBarHeight, page.layoutParams.height)
    }

    @Test
    fun telLinkDialsAndFileInputOffersGalleryOrCamera() {
        val activity = open("http://127.0.0.1/h5/service.html")
        val webView = activity.webView!!
        // without the permission the app asks for it first
        shadowOf(webView).webViewClient.onPageStarted(webView, "tel://10086", null)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CALL_PHONE))
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CALL_PHONE)
        // The same callback after the grant starts the dial intent.
        shadowOf(webView).webViewClient.onPageStarted(webView, "tel://10086", null)
        assertEquals(Uri.parse("tel://10086"), shadowOf(activity).nextStartedActivity.data)

        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Returning true means the app has taken the callback and will answer it. Item 0 of the
        // source dialog then starts ACTION_PICK for a result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback<Array<Uri>> { }, params))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(0)
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    /**
     * Builds the same chooser params with the given accept type.
     */
    private fun chooser(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileInputIsAnsweredWhenNoImageComes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = open("http://127.0.0.1/h5/service.html")
        val webView = activity.webView!!
        val answers = mutableListOf<Array<Uri>?>()
        // Every answer the page's input receives goes into answers, so a missing or doubled
        // callback shows up in its size.
        fun choose(type: String) =
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it) }, chooser(type))
        // any file type: no source for it, the input is cancelled
        choose("*/*")
        assertEquals(listOf<Array<Uri>?>(null), answers)
        // the camera answers OK but leaves no photo: the input gets no file
        choose("image/*")
        // Item 1 of the source dialog is the camera. With CAMERA granted the capture intent starts
        // directly, and an OK result with no data still answers the input with null.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { answers.size == 2 }
        assertNull(answers[1])
        // the camera cancelled, with no file callback
        ImagePicker.dispatchChoice(activity.imagePicker!!, null, 1)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun imageThatCannotBeReadEndsWithNoImage() {
        val activity = open("http://127.0.0.1/h5/service.html")
        // The tests drive imageHelper directly, below the chooser, to show that both sources
        // report a null file rather than never reporting.
        val images = activity.imagePicker!!.imageHelper
        val results = mutableListOf<File?>()
        // from the gallery, an image that cannot be opened
        images.pickImage(object : ImageHelper.EmptyResultListener() {
            override fun onImageResult(bitmap: Bitmap?, file: File?, cropped: Boolean) { results.add(file) }
        }, false)
        // The Uri names a file that was never written, so it cannot be opened. The listener still
        // gets one call, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        waitUntil { results.size == 1 }
        // from the camera, to be cropped, with no photo taken
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // takePhoto with true asks for cropping. An OK result without a photo still reaches
        // onImageReady once, with a null file.
        images.takePhoto(object : ImageHelper.CameraCallback {
            override fun onImageReady(bitmap: Bitmap?, file: File?, cropped: Boolean) { results.add(file) }
        }, true)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { results.size == 2 }
        assertEquals(listOf<File?>(null, null), results)
    }
}
