/*
 * Hosts a web page joined to native code through a bridge. Launcher builds an intent with url and
 * title extras, which handleExtras reads back. initListeners may switch the locale, binds the
 * views and sets the title; initViews then configures the web view and its handlers and either
 * loads the URL or hands PDF links to FunctionActivity. initViews dereferences webView, so
 * initListeners must run first. Every instance sits in a shared stack that close and finishAll act
 * on, and the shared exitFlag value 100 makes back and exit close every stacked page.
 */
package cn.taldetix.pegasusinvest.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ProgressBar

import cn.taldetix.pegasusinvest.jsbridge.BridgeWebView
import cn.taldetix.pegasusinvest.jsbridge.CallBackFunction
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.web.bean.CommandBean
import cn.taldetix.pegasusinvest.ui.web.bean.JsCallBean

import com.lighthorse.tmzt.R

import app.web.bridge.JsBridgeView
import app.web.bridge.JsMessageHandler
import app.web.datepicker.WebCommandPresenter
import app.common.AppLogger
import app.common.ImagePicker
import app.common.JsonUtils
import app.common.PreferencesUtils
import app.web.handlers.PhotoDeselectCallback
import app.web.handlers.WebActivityBridgeHandler
import app.web.handlers.ContentResizer
import app.web.handlers.TelInterceptHandler
import app.web.handlers.WebActivityChromeClient

import java.util.Locale

open class WebActivity : BaseActivity(),
  JsBridgeView {

  companion object Launcher {

    /**
     * Shared by all instances and set through notifyEvent("exit_flag"); at 100, exit and the back
     * key finish every stacked page instead of only this one.
     */
    var exitFlag = 0
    /**
     * Pages are added in onCreate and removed in onDestroy, newest last, so close finishes the
     * most recently created page still alive.
     */
    private val activityStack = ArrayList<WebActivity>()

    /**
     * title_id is always written, while page_title and key_from are only put when non-null, so a
     * null leaves handleExtras reading null. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK
     * to start an activity.
     */
    fun start(
      context: Context,
      url: String,
      page_title: String? = "",
      title_id: Int = 0,
      key_from: String? = null,
      clazz: Class<*>? = null
    ) {
      // clazz lets subclasses such as LiveClassWebActivity reuse this launcher; null opens
      // WebActivity.
      val intent = Intent(
        context, clazz ?: WebActivity::class.java
      )
      intent.putExtra("url", url)
      intent.putExtra("web_title", title_id)
      if (page_title != null) {
        intent.putExtra("web_title2", page_title)
      }
      if (key_from != null) {
        intent.putExtra("key_from", key_from)
      }
      if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }

    /** Closes the top web page (the page asked for it: view/closeWeb). */
    fun close() {
      activityStack.lastOrNull()?.finish()
    }

    /**
     * Like start, but a null url becomes an empty string, and it always opens WebActivity itself.
     */
    fun launch(context: Context, url: String?, page_title: String? = "", title_id: Int = 0, key_from: String? = null) =
      start(context, url ?: "", page_title, title_id, key_from)

    /**
     * Each page is removed from the stack later, in its own onDestroy, so the list is not changed
     * while it is being iterated here.
     */
    fun finishAll() {
      if (activityStack.isNotEmpty()) {
        for (activity in activityStack) {
          activity.finish()
        }
      }
    }
  }


  override fun getLayoutId(): Int {
    return R.layout.activity_web
  }

  /**
   * onReceive below branches on action.exit_web and web_select_date.
   */
  override fun getActions(): MutableList<String> {
    return mutableListOf(
      "action.exit_web",
      "action.get_subscribe_msg",
      "web_select_date"
    )
  }

  /**
   * Assigned in initListeners; until then, sendToJs and the settings code have no view to act on.
   */
  var webView: BridgeWebView? = null

  lateinit var progressBar: ProgressBar

  private var url: String? = null
  private var title_id: Int = 0
  private var page_title: String? = null
  var keyFrom: String? = null

  internal var imagePicker: ImagePicker? = null

  val layoutParams = FrameLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.MATCH_PARENT
  )
  /**
   * A non-null customView means fullscreen content is showing; exitCustomView and the back key
   * check it.
   */
  var customView: View? = null
  var customViewContainer: FrameLayout? = null
  var customViewCallback: WebChromeClient.CustomViewCallback? = null

  /**
   * Wraps name and param in a JsCallBean, serialises it to JSON and calls the page's executeJS
   * handler. The reply is ignored, and nothing is sent while webView is null.
   */
  fun <T> sendToJs(name: String?, param: T?) {
    val bean = JsCallBean<T>()
    bean.name = name
    bean.params = param
    webView?.callHandler("executeJS", JsonUtils.toJson(bean)) {
    }
  }


  /**
   * A black container that consumes any touch its children leave unhandled, so it does not pass on
   * to views beneath it.
   */
  internal class FullscreenHolder(ctx: Context) : FrameLayout(ctx) {

    init {
      setBackgroundColor(ctx.resources.getColor(android.R.color.black))
    }

    override fun onTouchEvent(evt: MotionEvent): Boolean {
      return true
    }

  }

  /**
   * 退出全屏
   */
  fun exitCustomView() {
    // Returns early when nothing is fullscreen. Otherwise it restores portrait and the window
    // flags, detaches the container, clears the fields, then notifies the callback, which must
    // have been set together with customView.
    if (customView == null) {
      return
    }
    setLandscape(false)

    // 还原
    window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    (window.decorView as FrameLayout).removeView(customViewContainer)

    customViewContainer = null
    customView = null

    customViewCallback!!.onCustomViewHidden()

    webView!!.visibility = View.VISIBLE

  }

  /**
   * Does nothing here; LiveClassWebActivity overrides it to change the orientation.
   */
  open fun setLandscape(landscape: Boolean) {

  }

  var viewCache: HashMap<Int, View?>? = null

  /**
   * The cache is created lazily, and a null result is retried on the next call rather than
   * remembered.
   */
  open fun findView(id: Int): View? {

    if (viewCache == null) {
      viewCache = HashMap()
    }
    var view = viewCache!![id]
    if (view == null) {
      view = findViewById<View>(id)
      viewCache!![id] = view
    }
    return view
  }

  override fun handleCommand(data: String?, function: CallBackFunction?) {

  }

  var commandHandler: JsMessageHandler? = null

  /**
   * Type 1 with content closeWeb turns params["isOk"] into an isAllRead extra that finish returns;
   * "true" in any case gives true, a missing or other value gives false. Type 2 opens content as a
   * new WebActivity with an empty title, and other types are ignored.
   */
  override fun dispatchCommand(cmdType: Int, bean: CommandBean?) {
    when (cmdType) {
      1 -> {
        if ("closeWeb" == bean?.content) {
          val isAllRead = bean.params?.get("isOk") ?: "false"
          resultIntent = Intent().apply {
            putExtra("isAllRead", isAllRead.toBoolean())
          }
        }
      }
      2 -> {
        val url = bean?.content
        if (url != null) {
          Launcher.start(
            this, url,
            page_title = ""
          )
        }
      }

    }

  }

  var resultIntent: Intent? = null

  /**
   * Always reports RESULT_OK; resultIntent stays null unless a closeWeb command set it.
   */
  override fun finish() {
    setResult(Activity.RESULT_OK, resultIntent)
    super.finish()
  }

  override fun getHostContext(): Context? {
    return this
  }

  /**
   * exit_flag writes code to the shared exitFlag, which affects every open page; returnUpPage
   * closes this page, and other messages do nothing.
   */
  override fun notifyEvent(msg: String?, code: Int) {
    when (msg) {
      "exit_flag" -> {
        exitFlag = code
      }

      "returnUpPage" -> {
        finish()
      }
      "exit_open_acc_tips" -> {}
    }

  }

  /**
   * Reads the keys Launcher.start writes; if web_title is missing, title_id is 0.
   */
  override fun handleExtras(bundle: Bundle?) {

    bundle?.let {
      url = it.getString("url")
      title_id = it.getInt("web_title")
      page_title = it.getString("web_title2")
      keyFrom = it.getString("key_from")
    }
  }

  override fun initViews() {

    commandHandler = WebCommandPresenter(this)

    webView!!.settings.run {
      javaScriptEnabled = true
      allowFileAccess = true
      // 启用javascript的window.open()
      javaScriptCanOpenWindowsAutomatically = true
      loadsImagesAutomatically = true
      domStorageEnabled = true
      loadWithOverviewMode = true
      useWideViewPort = true
      // 设置可以支持缩放
      setSupportZoom(true)
      // 设置出现缩放工具
      builtInZoomControls = true
      displayZoomControls = false
      // Pages loaded over https may not pull in http resources.
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      // Content is never served from the cache; every load goes to the network.
      cacheMode = WebSettings.LOAD_NO_CACHE
    }

    webView?.webChromeClient = WebActivityChromeClient(this)
    webView?.setWebClientInterceptHandler(TelInterceptHandler(this))

    this.webView?.registerHandler("executeNative",
      WebActivityBridgeHandler(this))

    // Photo results reach the picker through onActivityResult and onRequestPermissionsResult
    // below.
    imagePicker = ImagePicker(this).apply {
      pendingResult = PhotoDeselectCallback(this@WebActivity)
    }

    url?.let {
      AppLogger.debug.d("WebActivity", "url=$url")
      // A PDF URL is never loaded here: it goes to FunctionActivity with flag 15, and this page
      // finishes.
      if ((commandHandler as WebCommandPresenter).isPdfUrl(it)) {
        // PDF links are opened in the function page instead of the web view
        val bundle = Bundle()
        bundle.putString("pageTitle", page_title)
        bundle.putString("key_url", it)
        bundle.putInt("flag", 15)
        val intent = Intent(this, FunctionActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
        finish()
      } else
        webView?.loadUrl(it)
    }

  }

  override fun initListeners() {
    // From API 24 this compares the full tag list (for example "zh-CN,en-US"); older versions give
    // only the language (for example "zh").
    val language: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      resources.configuration.locales.toLanguageTags()
    } else {
      resources.configuration.locale.language
    }

    if (language != currentLanguage) {

      // The stored value 5 gives Simplified Chinese, 6 Traditional Chinese and 7 the default
      // locale, and any other value leaves the locale unchanged. A missing key yields 5, and 7
      // remains if the read throws.
      var languageCode = 7
      try {
        languageCode = PreferencesUtils.getInt(this,
          "theme_data",
          "language_config",
          5
        )
      } catch (e: Exception) {
      }
      val conf = resources.configuration
      when (languageCode) {
        5 -> {
          conf.setLocale(Locale.SIMPLIFIED_CHINESE)
        }
        6 -> {
          conf.setLocale(Locale.TRADITIONAL_CHINESE)
        }
        7 -> {
          conf.setLocale(Locale.getDefault())
        }
      }

      val dm = resources.displayMetrics
      resources.updateConfiguration(conf, dm)

    }

    // Must be set before initViews runs, because initViews dereferences webView with !!.
    webView = findViewById(R.id.wb)

    progressBar = findViewById(R.id.web_progressbar)

    // the title bar, not the window title
    if (0 == title_id) {
      setTitleText(page_title)
    } else {
      setTitleRes(title_id)
    }

    PreferencesUtils.getInt(this,
      "theme_data", "font_size", 2
    )

  }

  /**
   * Exiting follows the same exitFlag rule as the back key.
   */
  override fun exit() {
    if (exitFlag == 100) {
      Launcher.finishAll()
    } else {
      finish()
    }
  }

  override fun onActivityResult(
    requestCode: Int, resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    imagePicker?.imageHelper?.onActivityResult(
      requestCode, resultCode, data
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registration here and removal in onDestroy keep the stack to live pages only.
    activityStack.add(this)
    ContentResizer(this)

    findView(R.id.title_divider)?.visibility = View.GONE
  }


  /**
   * Removing the page from the stack keeps close and finishAll from reaching a destroyed page.
   */
  override fun onDestroy() {
    super.onDestroy()
    activityStack.remove(this)
    webView?.destroy()
    customViewCallback = null
    customView = null
  }

  /**
   * The back key first leaves fullscreen, then steps back through web history, then finishes every
   * page when exitFlag is 100, and otherwise finishes this page. The key is always consumed.
   */
  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (customView != null) {
        exitCustomView()
        return true
      }
      when {
        webView!!.canGoBack() -> webView?.goBack()
        exitFlag == 100 -> {
          Launcher.finishAll()
        }
        else -> {
          finish()
        }
      }
      return true
    }
    return super.onKeyUp(keyCode, event)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(
      requestCode, permissions, grantResults
    )
    imagePicker?.imageHelper?.onRequestPermissionsResult(
      requestCode, permissions, grantResults
    )
  }

  /**
   * Every resume sends upDataPage and deselectPhoto to the page with no params; this does nothing
   * before webView is set.
   */
  override fun onResume() {
    super.onResume()
    sendToJs<Any?>("upDataPage", null)
    sendToJs<Any?>("deselectPhoto", null)
  }

  /**
   * action.exit_web closes every stacked page; web_select_date passes the intent's date extra to
   * the page's getDateVal.
   */
  override fun onReceive(context: Context, intent: Intent?) {
    val action = intent?.action
    if (action == "action.exit_web") {
      finishAll()
    } else if (action == "web_select_date") {
      sendToJs<Any?>("getDateVal", intent?.getStringExtra("date"))
    }
  }

}
