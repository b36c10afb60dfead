package cn.taldetix.pegasusinvest.jsbridge

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONException
import org.json.JSONObject

/**
 * A WebView that talks to its page through WebViewJavascriptBridge (assets/WebViewJavascriptBridge.js, injected
 * when a page has finished loading). Messages are JSON objects: {handlerName, data, callbackId} for a call and
 * {responseId, responseData} for its answer. What the app sends before the page is ready waits until it is.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
open class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs), WebViewJavascriptBridge {

    interface OnWebScrollChangeListener {
        fun onScrollChange(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }

    companion object {
        const val TO_LOAD_JS = "WebViewJavascriptBridge.js"
        const val JS_INTERFACE = "WebViewJavascriptBridgeNative"
    }

    private val messageHandlers = HashMap<String, BridgeHandler>()
    private val responseCallbacks = HashMap<String, CallBackFunction>()
    /**
     * Non-null while the page has no bridge yet, so messages wait here. Null means send at once.
     */
    private var startupMessages: MutableList<JSONObject>? = ArrayList()
    /**
     * Combined with uptime in each callbackId, e.g. java_cb_3_52810, so ids stay distinct.
     */
    private var uniqueId = 0L
    private var interceptHandler: IWebClientInterceptHandler? = null
    private var scrollChangeListener: OnWebScrollChangeListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(JsReceiver(), JS_INTERFACE)
        webViewClient = BridgeWebViewClient()
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler?) {
        // A null handler unregisters the name.
        if (handler == null) messageHandlers.remove(handlerName) else messageHandlers[handlerName] = handler
    }

    /** Calls the handler the page registered under [handlerName]; [callBack] gets the page's answer. */
    fun callHandler(handlerName: String, data: String?, callBack: CallBackFunction?) {
        doSend(handlerName, data, callBack)
    }

    override fun send(data: String?) {
        send(data, null)
    }

    /** Sends to the page's default handler (WebViewJavascriptBridge.init). */
    override fun send(data: String?, responseCallback: CallBackFunction?) {
        doSend(null, data, responseCallback)
    }

    fun setWebClientInterceptHandler(handler: IWebClientInterceptHandler?) {
        interceptHandler = handler
    }

    fun setWebScrollChangeListener(listener: OnWebScrollChangeListener?) {
        scrollChangeListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollChangeListener?.onScrollChange(l, t, oldl, oldt)
    }

    private fun doSend(handlerName: String?, data: String?, callBack: CallBackFunction?) {
        val message = JSONObject()
        message.put("handlerName", handlerName)
        message.put("data", data)
        if (callBack != null) {
            val callbackId = "java_cb_${++uniqueId}_${SystemClock.uptimeMillis()}"
            // Removed only when the page answers with this id.
            responseCallbacks[callbackId] = callBack
            message.put("callbackId", callbackId)
        }
        queueMessage(message)
    }

    private fun queueMessage(message: JSONObject) {
        // add returns true when the list exists, so the elvis dispatches only when it is null.
        startupMessages?.add(message) ?: dispatchMessage(message)
    }

    private fun dispatchMessage(message: JSONObject) {
        // quote turns the JSON into a JavaScript string literal, so the page receives it as text.
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(${JSONObject.quote(message.toString())});", null)
    }

    /**
     * A missing key or JSON null gives null; optString alone would return a fallback or the text
     * null.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)

    /** A message from the page: the answer to one of ours, or a call of a registered handler. */
    private fun handleMessageFromJs(json: String) {
        val message = try {
            JSONObject(json)
        } catch (e: JSONException) {
            // Unparseable input is dropped and nothing is answered.
            return
        }
        val responseId = message.text("responseId")
        if (responseId != null) {
            // Removing the callback means a repeated responseId does nothing.
            responseCallbacks.remove(responseId)?.onCallBack(message.text("responseData"))
            return
        }
        val callbackId = message.text("callbackId")
        // Without a callbackId from the page, the handler's answer is dropped.
        val responder = CallBackFunction { data ->
            if (callbackId != null) {
                queueMessage(JSONObject().put("responseId", callbackId).put("responseData", data))
            }
        }
        // With no handler name, or no handler under it, the message is ignored and no reply is
        // sent.
        messageHandlers[message.text("handlerName") ?: return]?.handler(message.text("data"), responder)
    }

    private inner class JsReceiver {
        // called by the page on the WebView's own thread: handled on the main thread
        @JavascriptInterface
        fun send(json: String?) {
            if (json != null) mainHandler.post { handleMessageFromJs(json) }
        }
    }

    private inner class BridgeWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            if (interceptHandler?.interceptOnPageStarted(view, url, favicon) == true) {
                // Returning here skips the super call and leaves the queue state as it was.
                view.stopLoading()
                return
            }
            super.onPageStarted(view, url, favicon)
            // a new document has no bridge yet: hold messages until it is injected
            if (startupMessages == null) startupMessages = ArrayList()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Injected after every finished page, and read from the assets each time.
            val script = context.assets.open(TO_LOAD_JS).bufferedReader().use { it.readText() }
            evaluateJavascript(script, null)
            val pending = startupMessages
            // Cleared before the flush; from here on, messages go straight to the page.
            startupMessages = null
            pending?.forEach { dispatchMessage(it) }
        }
    }
}
