/*
 * Shows a protocol page in a web view and lets the user agree or deny. The arguments key_url and
 * key_from set the page address and whether the buttons appear. initViews configures the web view,
 * loads the page, hides both buttons for a non-empty from, and enables agree once the page cannot
 * scroll further down. Each button gets a ClickListener with a mode: agree opens RegisterActivity
 * and finishes the activity, deny only finishes it.
 */
package cn.taldetix.pegasusinvest.ui.login

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebSettings
import android.widget.Button
import cn.taldetix.pegasusinvest.jsbridge.BridgeWebView
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import com.lighthorse.tmzt.R

class PrivacyProtocolFragment : BaseFragment() {

    companion object {
        const val MODE_AGREE = 0
    }
    // args
    private var url: String = ""
    private var from: String = ""

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Missing keys default to empty strings, which leave the page unloaded and the buttons
     * visible. A null bundle keeps the initial empty values.
     */
    override fun handleArguments(bundle: Bundle?) {
        bundle?.let {
            url = bundle.getString("key_url","")
            from = bundle.getString("key_from","")
        }
    }

    override fun initViews(view: View?) {
        // JavaScript and DOM storage are enabled for the page's scripts. Mixed content is never
        // allowed, and the cache is bypassed, so every load fetches the page afresh.
        val settings = requireView().findViewById<BridgeWebView>(R.id.web_privacy).settings
        settings.javaScriptEnabled = true
        settings.useWideViewPort = false
        settings.allowFileAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadsImagesAutomatically = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        if (!TextUtils.isEmpty(url)) {
            requireView().findViewById<BridgeWebView>(R.id.web_privacy).loadUrl(url)
        }

        // Any non-empty from, whatever its value, hides both buttons.
        if (from != "") requireView().findViewById<Button>(R.id.btn_privacy_deny).visibility = View.GONE
        if (from != "") requireView().findViewById<Button>(R.id.btn_privacy_agree).visibility = View.GONE

        // The agree button is enabled once the protocol has been scrolled to the bottom
        requireView().findViewById<BridgeWebView>(R.id.web_privacy).setWebScrollChangeListener(object : BridgeWebView.OnWebScrollChangeListener {
            override fun onScrollChange(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // canScrollVertically(1) is false once the content cannot move further down. Once
                // the button is enabled here, nothing in this code disables it again.
                if (!requireView().findViewById<BridgeWebView>(R.id.web_privacy).canScrollVertically(1)) {
                    requireView().findViewById<Button>(R.id.btn_privacy_agree).isEnabled = true
                }
            }
        })

        requireView().findViewById<Button>(R.id.btn_privacy_agree).setOnClickListener(ClickListener(MODE_AGREE,this))
        requireView().findViewById<Button>(R.id.btn_privacy_deny).setOnClickListener(ClickListener(1,this))
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_privacy_protocol
    }

    override fun initListeners() {
    }

    /**
     * mode picks the action, MODE_AGREE (0) or 1 for deny. The fragment supplies the context, the
     * activity and the canPerformAction check.
     */
    class ClickListener(private val mode: Int, private val fragment: PrivacyProtocolFragment) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (mode) {
                MODE_AGREE -> {
                    // Agreeing opens RegisterActivity only when canPerformAction() allows it, then
                    // finishes the current activity.
                    if (fragment.canPerformAction()) {
                        BaseActivity.start(fragment.requireContext(), cls = RegisterActivity::class.java)
                        fragment.requireActivity().finish()
                    }
                }
                1 -> {
                    fragment.requireActivity().finish()
                }
                else -> throw NullPointerException()
            }
        }
    }

    override fun initData() {
    }
}
