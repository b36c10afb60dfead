/*
 * Web fragment that shows the live page in a BridgeWebView and gets its URL from LiveViewModel
 * when it has none. The init stores 17 under "flag" in the arguments, and both onResume and
 * loadLiveUrlIfNeeded start a fetch only when url is blank and keyFrom equals 17. observeViewModel
 * then stores the fetched URL and loads it into the web view. Once a URL exists, each resume
 * reapplies the stored language preference when it differs from the activity's currentLanguage and
 * then reloads the page. Command 2 opens its content in LiveClassWebActivity, and every other
 * command goes to WebFragment.
 */
package cn.taldetix.pegasusinvest.ui.live

import android.os.Build
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import app.common.AppLogger
import app.common.PreferencesUtils
import app.network.api.RetrofitClient

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.STATUS
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.jsbridge.BridgeWebView
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.web.LiveClassWebActivity
import cn.taldetix.pegasusinvest.ui.web.WebActivity
import cn.taldetix.pegasusinvest.ui.web.WebFragment
import cn.taldetix.pegasusinvest.ui.web.bean.CommandBean

import com.lighthorse.tmzt.R

import java.util.Locale

class LiveFragment : WebFragment() {

    companion object {
        const val DEFAULT_CODE = 0
    }

    // 使用 ViewModel
    private val liveViewModel by lazy {
        val apiService = RetrofitClient.apiService
        val apiHelperImpl = ApiHelperImpl(apiService)
        val viewModelFactory = ViewModelFactory(apiHelperImpl)
        ViewModelProvider(this, viewModelFactory)[LiveViewModel::class.java]
    }

    /**
     * This runs when the fragment is constructed, so the arguments are in place before it is
     * attached.
     */
    init {
        val args = Bundle()
        args.putInt("flag", 17)
        this.arguments = args
    }

    override fun dispatchCommand(where: Int, bean: CommandBean?) {
        when (where) {
            // Opens the command's content as a URL in LiveClassWebActivity. The bean must not be
            // null or !! throws, and null content is passed as an empty string.
            2 -> {
                WebActivity.start(requireContext(),
                    bean!!.content ?: "", clazz = LiveClassWebActivity::class.java)
            }

            else -> {
                super.dispatchCommand(where, bean)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val defUrl = url
        // With no URL yet, this only triggers the fetch, and the page loads later in the observer.
        // The language handling below runs only once a URL is set.
        if (defUrl.isBlank() && keyFrom == 17) {
            liveViewModel.getLiveH5Url()
        }
        else {
            // 语言环境
            if (activity is BaseActivity) {
                val activity = (activity as BaseActivity)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 the whole locale list is compared as language tags, for example
                    // "zh-CN", against currentLanguage.
                    if (resources.configuration.locales.toLanguageTags() != activity.currentLanguage) {
                        // A missing language_config defaults to 5, and a failed read falls back to
                        // 7.
                        val flag = try {
                            PreferencesUtils.getInt(context!!, "theme_data", "language_config", 5)
                        } catch (ex: Exception) {
                            7
                        }

                        requireContext().apply {
                            val configuration = this.resources.configuration
                            // 5 selects Simplified Chinese, 6 selects Traditional Chinese and 7
                            // selects the device default. Any other value leaves the locale as it
                            // is, but the configuration is still written back.
                            if (flag == 5) {
                                configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                            }
                            else if (flag == 6) {
                                configuration.setLocale(Locale.TRADITIONAL_CHINESE)
                            }
                            else if (flag == 7) {
                                configuration.setLocale(Locale.getDefault())
                            }
                            this.resources.updateConfiguration(configuration, this.resources.displayMetrics)
                        }
                    }
                } else {
                    // Before API 24 only the primary language code, for example "zh", is compared.
                    if (resources.configuration.locale.language != activity.currentLanguage) {
                        val flag = try {
                            PreferencesUtils.getInt(requireContext(), "theme_data", "language_config", 5)

                        } catch (ex: Exception) {
                            7
                        }

                        requireContext().apply {
                            val configuration = this.resources.configuration
                            if (flag == 5) {
                                configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                            }
                            else if (flag == 6) {
                                configuration.setLocale(Locale.TRADITIONAL_CHINESE)
                            }
                            else if (flag == 7) {
                                configuration.setLocale(Locale.getDefault())
                            }

                            this.resources.updateConfiguration(configuration, this.resources.displayMetrics)
                        }
                    }
                }
            }

            // Reload runs on every resume that has a URL, whether or not the locale changed. It
            // does nothing if the view or the web view is absent.
            view?.findViewById<BridgeWebView>(R.id.bwb)?.apply {
                reload()
            }
        }
    }

    override fun observeViewModel() {
        // The fragment itself is the lifecycle owner, so updates arrive only while it is active.
        liveViewModel.liveUrl.observe(this) {
            when(it.status) {
                STATUS.SUCCESS -> {
                    it.data?.let { url ->
                        this@LiveFragment.url = url
                        AppLogger.debug.e("live_fragment", "load==$url")
                        // view!! throws if the fragment's view has already been destroyed when the
                        // result arrives.
                        this@LiveFragment.view!!.findViewById<BridgeWebView>(R.id.bwb).loadUrl(this@LiveFragment.url)
                    }
                }

                STATUS.ERROR -> {
                    // Errors are shown with their code and message, and the loading state falls
                    // through to the empty branch.
                    showError(it.code, it.message)
                }

                else -> {}
            }
        }
    }

    override fun loadLiveUrlIfNeeded() {
        // Uses the same condition as onResume, so no fetch starts once a URL has been stored.
        if (url.isBlank() && keyFrom == 17) {
            liveViewModel.getLiveH5Url()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
