/*
 * Opens FunctionActivity with flag 888 and url and title extras, then checks that the hosted
 * WebFragment loads the page, shows the title and answers bridge commands. The page's side is
 * played by invoking the JavaScript interface's send method by reflection, after onPageFinished
 * has been fired. The app's answers are read from the activity it starts and from the last
 * JavaScript it evaluates.
 */
package cn.taldetix.pegasusinvest.ui.web

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebSettings
import android.widget.TextView
import cn.taldetix.pegasusinvest.jsbridge.BridgeWebView
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import com.lighthorse.tmzt.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** An embedded page (FunctionActivity flag 888 hosting WebFragment) and its bridge. */
@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {

    @Test
    fun embeddedPageLoadsAndAnswersItsCommands() {
        // The intent is built directly, carrying the flag, url and title extras that the embedded
        // page is opened with.
        val intent = Intent(RuntimeEnvironment.getApplication(), FunctionActivity::class.java)
            .putExtra("flag", 888).putExtra("url", "http://127.0.0.1/h5/live.html").putExtra("title", "直播")
        val activity = Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.findViewById<BridgeWebView>(R.id.bwb)
        assertEquals("http://127.0.0.1/h5/live.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertEquals("直播", activity.findViewById<TextView>(R.id.tv_app_title).text.toString())

        // onPageFinished is fired directly because no page runs under Robolectric.
        shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1/h5/live.html")
        val receiver = shadowOf(webView).getJavascriptInterface(BridgeWebView.JS_INTERFACE)
        val send = receiver.javaClass.getDeclaredMethod("send", String::class.java).apply { isAccessible = true }
        // Wraps a command as an executeNative message with callbackId cb_1, then drains the main
        // looper so its effect can be read.
        fun pageSends(command: String) {
            send.invoke(receiver, JSONObject().put("handlerName", "executeNative").put("callbackId", "cb_1")
                .put("data", command).toString())
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A url command from the embedded page opens a separate WebActivity.
        pageSends("""{"command":"url","content":"http://127.0.0.1/h5/live-detail.html"}""")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        assertEquals("http://127.0.0.1/h5/live-detail.html", next.getStringExtra("url"))

        // the embedded page's date picker answers the page too
        pageSends("""{"command":"msg","content":"openDatepicker","params":{"date":"2024-12-31"}}""")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The evaluated script is searched rather than parsed, which is enough to show that the
        // getDateVal call carries the chosen date. The script itself is the assertion message when
        // the check fails.
        assertTrue(js, js.contains("getDateVal") && js.contains("2024-12-31"))
    }
}
