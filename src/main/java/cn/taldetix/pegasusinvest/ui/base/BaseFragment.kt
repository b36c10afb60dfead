/*
 * Base class for the app's fragments. It inflates `getLayoutId()`, then in `onViewCreated` runs
 * the subclass hooks in a fixed order and registers a local broadcast receiver for `getActions()`.
 * That receiver is removed again in `onDestroyView`. `onAttach` reapplies the saved language to
 * the host `BaseActivity`'s resources when the current locale differs from the activity's
 * `currentLanguage`. The class also tracks resume state, fires `onFirstVisible` once per instance,
 * lazily builds a main-looper `Handler` for posted work, and turns error codes into a session
 * dialog or toasts in `showError`.
 */
package cn.taldetix.pegasusinvest.ui.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.common.AppHelper
import app.common.AppLogger
import app.common.BackPressGuard
import app.common.BroadcastRegister
import app.common.PreferencesUtils
import app.ext.toastMessage
import app.ext.toastRes
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import com.lighthorse.tmzt.R
import java.util.Locale

abstract class BaseFragment : Fragment(), Handler.Callback, BroadcastRegister.ReceiverCallback {

    @LayoutRes
    abstract fun getLayoutId(): Int

    /**
     * 处理fragment arguments
     */
    open fun handleArguments(arguments: Bundle?) {}

    /**
     * 初始化数据（没有数据要准备的页面不必实现）
     */
    open fun initData() {}

    /**
     * 初始化视图
     */
    abstract fun initViews(view: View?)

    /**
     * 初始化监听（没有监听要设置的页面不必实现）
     */
    open fun initListeners() {}

    /**
     * Only used in the lifecycle log lines here; empty unless a subclass overrides it.
     */
    open fun getPageName(): String {
        return ""
    }

    /**
     * 订阅ViewModel数据：在初始化监听之后调用。
     */
    open fun observeViewModel() {}

    /**
     * 首次可见（第一次onResume）时调用。
     */
    open fun onFirstVisible() {}

    /**
     * A fragment field, so it outlives view destruction: a fragment coming back from the back
     * stack with a new view does not call `onFirstVisible` again.
     */
    private var firstVisibleDone = false

    /**
     * Created on first use by `getHandler`; its pending work is cleared in `onDestroy`.
     */
    private var handler: Handler? = null

    private var broadcastHelper: BroadcastRegister? = null

    /**
     * True only between `onResume` and `onPause`; public so other code can check whether the page
     * is in the foreground.
     */
    var resumed = false

    /**
     * Shared by every `canPerformAction` call on this fragment.
     */
    private val throttle = BackPressGuard(1000)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity) {
            // On N and later this is the full language-tag list, such as "zh-CN"; before N it is
            // only the language code, such as "zh". Either is compared with the activity's
            // `currentLanguage`.
            val lang =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales.toLanguageTags() else resources.configuration.locale.language
            if (lang != context.currentLanguage) {
                // Stored language setting, defaulting to 5 when absent and falling back to 7 if
                // the read throws.
                val langCode = try {
                    PreferencesUtils.getInt(
                        context,
                        "theme_data",
                        "language_config",
                        5
                    )
                } catch (e: Exception) {
                    7
                }
                val resources = context.resources
                val configuration = resources.configuration
                // 5 selects simplified Chinese, 6 traditional Chinese and 7 the device default.
                // Any other value leaves the locale as it is, but `updateConfiguration` still
                // runs. The host activity's resources are changed, not a copy.
                when (langCode) {
                    5 -> {
                        configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                    }
                    6 -> {
                        configuration.setLocale(Locale.TRADITIONAL_CHINESE)
                    }
                    7 -> {
                        configuration.setLocale(Locale.getDefault())
                    }
                }
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // `attachToRoot` is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    /**
     * 执行展示
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppLogger.debug.e(TAG, "onViewCreated==>>" + javaClass.simpleName + "==>>" + this)
        // Arguments are handled first so `initData`, `initViews` and the later hooks can rely on
        // them.
        handleArguments(arguments)
        initData()
        initViews(view)
        initListeners()
        // Runs last of the hooks. The receiver registration that follows happens once per view, so
        // it has to stay paired with the unregister in `onDestroyView`.
        observeViewModel()
        //注册广播
        broadcastHelper = BroadcastRegister.registerLocal(requireContext(), this, *getActions().toTypedArray())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The receiver is registered with each new view, so it goes with the view.
        broadcastHelper?.unregisterLocal()
        // Nulled so a later unregister call in `onDestroy` does nothing for a view that is already
        // gone.
        broadcastHelper = null
        // Subclass hook, called after the receiver has been removed.
        onViewDestroyed()
    }

    /**
     * Subclasses override this to list the actions they want. The list is spread into
     * `registerLocal` as varargs.
     */
    open fun getActions(): List<String> {
        val actions = mutableListOf<String>()
        actions.add("")
        return actions
    }

    /**
     * Receives the actions listed by `getActions`; does nothing unless overridden.
     */
    override fun onReceived(context: Context?, intent: Intent?) {
    }

    open fun onViewDestroyed() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token matches every pending callback and message, so nothing posted through
        // `getHandler` runs after destruction.
        handler?.removeCallbacksAndMessages(null)
        broadcastHelper?.unregisterLocal()
        AppLogger.debug.e(TAG, "onDestroy==>>" + javaClass.simpleName + "==" + getPageName() + "==>>" + this)
    }

    override fun onStop() {
        super.onStop()
        AppLogger.debug.e(TAG, "onStop==>>" + javaClass.simpleName + "==>>" + this)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        AppLogger.debug.e(TAG, "onPause==>>" + javaClass.simpleName + "==isVisible=>>" + isVisible + "=" + getPageName() + "==>>" + this)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // The first `onResume` sets the flag and calls `onFirstVisible`; every later resume skips
        // it.
        if (!firstVisibleDone) {
            firstVisibleDone = true
            onFirstVisible()
        }
        AppLogger.debug.e(TAG, "onResume==>>" + javaClass.simpleName + "==isVisible=>>" + isVisible + "=" + getPageName() + "==>>" + this)
    }

    /**
     * 显示错误信息
     */
    open fun showError(code: Int, msg: String?) {
        // 401 opens the session dialog; 333, 222 and 111 show the network-error string; 666 shows
        // nothing. Any other code toasts `msg`, or an empty string when `msg` is null.
        when (code) {
            401 -> {
                // AppHelper.sessionDialogShown is shared by all screens, so only one 401 dialog can be open;
                // it is cleared only once the user confirms.
                if (!AppHelper.sessionDialogShown) {
                    AppHelper.sessionDialogShown = true
                    // Captured before the dialog opens so the click listener reuses the same
                    // context.
                    val context = requireContext()
                    AppHelper.instance.showConfirmDialog(
                        context,
                        null,
                        msg ?: "",
                        View.OnClickListener {
                            // On confirm, user data and the stored session code are cleared before
                            // the login screen starts and the host activity finishes.
                            AppHelper.instance.clearUserData()
                            AppHelper.instance.saveSessionCode(context, "")
                            BaseActivity.start(
                                context,
                                false,
                                null,
                                LoginActivity::class.java
                            )
                            requireActivity().finish()
                            AppHelper.sessionDialogShown = false
                        }
                    )
                }
            }
            333, 222, 111 -> {
                requireContext().toastRes(R.string.hint_network_error)
            }
            666 -> { // ignore

            }
            else -> {
                requireContext().toastMessage(msg ?: "")
            }
        }
    }

    /**
     * Returning false lets messages fall through to the `Handler`'s own handling; subclasses
     * override this to consume them.
     */
    override fun handleMessage(msg: Message): Boolean {
        return false
    }

    /**
     * A null runnable is ignored. A delay of 0 or less still goes through the queue via `post`
     * rather than running inline; for example, 0 uses `post` and 500 uses `postDelayed` with 500
     * ms.
     */
    fun postDelayed(runnable: Runnable?, delay: Long) {
        if (runnable != null) {
            if (delay <= 0) {
                getHandler().post(runnable)
            } else {
                getHandler().postDelayed(runnable, delay)
            }
        }
    }

    fun removeCallback(runnable: Runnable?) {
        if (runnable != null) {
            getHandler().removeCallbacks(runnable)
        }
    }

    /**
     * Built on the main looper with this fragment as its callback, so messages sent to it reach
     * `handleMessage`.
     */
    fun getHandler(): Handler {
        if (handler == null) {
            handler = Handler(Looper.getMainLooper(), this)
        }
        return handler!!
    }

    /**
     * Returns the guard's `tryAcquire` result; callers proceed only when it is true.
     */
    fun canPerformAction(): Boolean {
        return this.throttle.tryAcquire()
    }

    /**
     * 是否已登录（AppHelper.loggedIn）。
     */
    fun isLoggedIn(): Boolean = AppHelper.loggedIn

    /**
     * Set by a host page that pauses (false) and resumes (true) a child panel; the panel's
     * observers act only while it is true.
     */
    var isActiveFragment: Boolean = true

    /**
     * `requireActivity` throws if the fragment is not attached.
     */
    fun showToast(@StringRes id: Int) {
        requireActivity().toastRes(id)
    }

    companion object {
        private const val TAG = "BaseFragment"
    }
}
