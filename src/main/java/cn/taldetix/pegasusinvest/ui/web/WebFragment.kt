/*
 * Hosts a web page inside a bridge-enabled view and connects it to the surrounding activity and
 * native screens. setArguments must run before initViews, because initViews reads the stored url,
 * titles and flags. It uses them to set up the activity bar, then either loads the page or, for
 * addresses the parser reports as native, opens a FunctionActivity and finishes the host. The page
 * reaches native code through the "executeNative" handler. Native code answers through sendToJs,
 * which wraps a name and parameter in a JsCallBean, serializes it and calls the page's "executeJS"
 * handler.
 */
package cn.taldetix.pegasusinvest.ui.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import app.common.AppLogger
import app.common.JsonUtils
import app.network.api.CoroutineLauncher
import app.web.handlers.WebFragmentChromeClient
import app.web.handlers.WebFragmentBridgeHandler
import app.web.handlers.TelInterceptHandler
import app.web.bridge.JsBridgeView
import app.web.bridge.JsMessageHandler
import app.web.datepicker.WebCommandPresenter
import cn.taldetix.pegasusinvest.jsbridge.CallBackFunction
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.web.bean.CommandBean
import cn.taldetix.pegasusinvest.ui.web.bean.JsCallBean
import com.lighthorse.tmzt.R
import kotlinx.android.synthetic.main.fragment_web.*

open class WebFragment : BaseFragment(), JsBridgeView {
    val logTag: String = "WebFragment"
    private var titleRes = 0
    var updateActivityTitle = false
    var keyFrom = 0
    // Created in initViews as a WebCommandPresenter bound to this fragment, so it stays null until
    // the view is initialized.
    var commandHandler: JsMessageHandler? = null

    var url = ""
    var title = ""
    var rightText = ""
    // Defaults to true here, but setArguments overwrites it with getBoolean("show_back"), which
    // gives false when the key is absent.
    var showBack = true

    override fun getLayoutId(): Int = R.layout.fragment_web

    override fun initData() {
    }

    // Copies each known key into a field before storing the bundle. A null bundle throws at the
    // first line because of the non-null assertion. Missing string keys become empty strings and
    // missing int keys become 0.
    override fun setArguments(args: Bundle?) {
        this.url = args!!.getString("url", "")
        this.title = args.getString("title", "")
        this.titleRes = args.getInt("title_res", 0)
        this.rightText = args.getString("text_right", "")
        this.showBack = args.getBoolean("show_back")
        this.updateActivityTitle = args.getBoolean("show_title_key")
        this.keyFrom = args.getInt("flag", 0)
        super.setArguments(args)
    }

    override fun initViews(view: View?) {
        // 初始化view
        commandHandler = WebCommandPresenter(this)
        // The back button, right text and title are only set up when the host is a BaseActivity;
        // any other host just gets the web view.
        val activity = requireActivity()
        if (activity is BaseActivity) {
            activity.setBackVisible(showBack)
            if (rightText.isNotBlank()) {
                activity.setRightVisible(true)
                activity.setRightText(rightText)
                // The right button is shown with its text, but tapping it does nothing because the
                // listener has an empty body.
                activity.clickListener = EmptyClickListener
            }
            if (titleRes != 0) {
                activity.setTitleText(getString(titleRes))
            }
            // When both a title resource and a plain title are given, the plain title wins because
            // it is set second.
            if (title.isNotBlank()) {
                activity.setTitleText(title)
            }
        }

        // 加载url
        val wvSetting: WebSettings = bwb.getSettings()

        // JavaScript has to be on for the page to reach the bridge handlers registered below.
        wvSetting.setJavaScriptEnabled(true)
        wvSetting.setUseWideViewPort(false)
        wvSetting.setAllowFileAccess(true) // 设置可以访问文件
        wvSetting.setJavaScriptCanOpenWindowsAutomatically(true) //支持通过JS打开新窗口
        wvSetting.setLoadsImagesAutomatically(true) // 支持自动加载图片
        wvSetting.setDomStorageEnabled(true);//设置适应Html5的一些方法
        wvSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        wvSetting.setSupportZoom(true); // 设置支持缩放
        wvSetting.setBuiltInZoomControls(true); //设置内置的缩放控件
        wvSetting.setDisplayZoomControls(false); // 隐藏缩放控件

        wvSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW) // https页面不加载http内容
        // 目前只使用不使用缓存
        wvSetting.setCacheMode(WebSettings.LOAD_NO_CACHE) //不使用缓存，只从网络获取资源

        // The chrome client and the bridge handler both receive this fragment, so they can call
        // back into it.
        bwb.setWebChromeClient(WebFragmentChromeClient(this))
        bwb.setWebClientInterceptHandler(TelInterceptHandler(requireActivity()))
        // Calls the page makes to "executeNative" are routed to WebFragmentBridgeHandler.
        bwb.registerHandler("executeNative", WebFragmentBridgeHandler(this))

        AppLogger.debug.d(logTag, "url=$url")
        // If the parser flags the address as native, the page is never loaded. The title and url
        // go to FunctionActivity under code 15, and the current activity is finished, which also
        // tears down this fragment.
        if (CoroutineLauncher.parser.isNativePage(url)) {
            val bun = Bundle()
            bun.putString("pageTitle", title)
            bun.putString("key_url", url)
            FunctionActivity.launchWithFlag(requireContext(), 15, bun)

            requireActivity().finish()
        } else {
            bwb.loadUrl(url)
        }

    }

    override fun onResume() {
        super.onResume()
        // Both events go out with null params on every resume, including the first display.
        sendToJs<Any?>("upDataPage", null)
        sendToJs<Any?>("deselectPhoto", null)
    }

    /**
     * Gets context.
     */
    override fun getHostContext(): Context {
        return requireContext()
    }

    /**
     * Handle command.
     */
    override fun handleCommand(data: String?, function: CallBackFunction?) {
    }

    /**
     * Dispatch command.
     */
    override fun dispatchCommand(cmd: Int, cmdBean: CommandBean?) {
        // Only command 2 is handled: it opens a new WebActivity using the bean's content as the
        // address. A null bean or null content gives an empty string, and all other codes are
        // ignored.
        when (cmd) {
            2 -> {
                WebActivity.launch(requireContext(), cmdBean?.content ?: "")
            }
        }
    }

    // Replies from the page are discarded.
    private class EmptyCallBack : CallBackFunction {
        override fun onCallBack(data: String?) {

        }
    }

    /**
     * Send to js.
     *
     * @param name  方法名称
     */
    fun <T> sendToJs(name: String?, param: T) {
        // For example, sendToJs("upDataPage", null) builds a bean with name "upDataPage" and
        // params null. Every event shares the single "executeJS" handler, so name is what tells
        // events apart.
        val bean = JsCallBean<T>()
        bean.name = name
        bean.params = param
        val str = JsonUtils.toJson(bean)
        // 执行发送指令到h5 和client
        bwb.callHandler("executeJS", str, EmptyCallBack())
    }

    // the date the page's date picker (openDatepicker) chose comes back as this broadcast, as in WebActivity
    override fun getActions(): List<String> = mutableListOf("web_select_date")

    override fun onReceived(context: Context?, intent: Intent?) {
        // Any other action is ignored. If the date extra is missing, null is sent as the
        // parameter.
        if (intent?.action == "web_select_date") sendToJs("getDateVal", intent.getStringExtra("date"))
    }

    /**
     * 通知js事件
     */
    override fun notifyEvent(event: String?, eventCode: Int) {

    }

    override fun onFirstVisible() {
        // Delegates to the open hook, which does nothing in this class.
        loadLiveUrlIfNeeded()
    }

    /** Loads the page's address when it is fetched rather than passed (LiveFragment). */
    open fun loadLiveUrlIfNeeded() {
    }

    override fun initListeners() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Only url, show_back and show_title_key are set. Assigning arguments goes through
         * setArguments, so title, right text, title resource and flag keep their defaults there.
         */
        fun newInstance(url: String, showBackAction: Boolean = true, showCloseTitle: Boolean = false): WebFragment {
            val fragment = WebFragment()
            fragment.arguments = Bundle().apply {
                putString("url", url)
                putBoolean("show_back", showBackAction)
                putBoolean("show_title_key", showCloseTitle)
            }
            return fragment
        }
    }
}
