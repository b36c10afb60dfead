/*
 * Base for screens that share a title bar with back and right buttons, a status-bar spacer view, a
 * progress dialog and locally registered broadcasts. onCreate applies the stored locale and theme,
 * inflates the subclass layout, passes the intent extras to handleExtras, and registers a
 * BroadcastRegister for each action from getActions. It then wires the title buttons and calls
 * initListeners, initViews, adaptDisplay and alignTitleButtons in that order. adaptDisplay saves a
 * display-cutout inset in the shared Config object and sizes the spacer from it. onResume
 * reapplies the stored locale when the language tags differ from those saved at creation, and
 * onDestroy dismisses the dialog and unregisters the receiver.
 */
package cn.taldetix.pegasusinvest.ui.base

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnLayout
import app.common.AppHelper
import app.common.AppLogger
import app.common.BackPressGuard
import app.common.BroadcastRegister
import app.common.Config
import app.common.PreferencesUtils
import app.ui.callbacks.ActivityStarter
import app.ui.callbacks.LayoutChangeListener
import app.ui.callbacks.ReceiverCallback
import app.ext.toastMessage
import com.lighthorse.tmzt.R
import java.util.Locale

/**
 * Subclasses must supply the layout id, initViews and initListeners; every other open member has
 * an empty or default body.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Created on the first showProgressDialog call, reused by later calls, and dismissed in
     * onDestroy.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Stored in onCreate even when registerLocal threw, and unregistered in onDestroy.
     */
    private var receiverHelper: BroadcastRegister? = null

    @JvmField
    var clickListener: View.OnClickListener? = null
    /**
     * One guard per activity, shared by every canPerformAction call.
     */
    private val clickThrottle = BackPressGuard(1000)

    /**
     * Language tags read in onCreate after the stored locale is applied; onResume compares the
     * live tags against this value.
     */
    var currentLanguage = ""
        private set

    /**
     * Null until the first adaptDisplay call.
     */
    private var layoutListener: LayoutChangeListener? = null

    // Right padding alignTitleButtons last added to the title, taken off again before it pads anew.
    private var titlePadding = 0


    /**
     * 获取对应界面的布局Id
     */
    abstract fun getLayoutId(): Int

    /**
     * 获取用于注册广播的动作Action
     */
    open fun getActions(): List<String> = mutableListOf("")

    /**
     * 初始化各Views控件
     */
    abstract fun initViews()

    /**
     * 初始化各Views上的监听器
     */
    abstract fun initListeners()

    /**
     * 从getIntent().getExtras()中获取数据。
     */
    protected open fun handleExtras(bundle: Bundle?) {}

    /**
     * 广播注册 后可以执行的前期工作。
     */
    protected open fun onPostRegister() {}

    open fun onRightClick() {}

    /**
     * 广播接收器回调
     */
    open fun onReceive(context: Context, intent: Intent?) {}

    /**
     * Does nothing if no dialog was ever shown; the dialog object is kept for reuse.
     */
    open fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Used by showProgressDialog when the caller passes a null message.
     */
    protected open fun getLoadingMessage(): String? = getString(R.string.loading_msg)

    /**
     * 401 clears user data without any toast; 111, 222 and 333 show the generic network-error
     * text; 666 shows nothing; any other code shows msg as a toast.
     */
    protected open fun handleErrorCode(code: Int, msg: String?) {
        when (code) {
            401 ->
                AppHelper.clearUserData()
            111, 222, 333 -> Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show()
            666 -> {}
            else -> toastMessage(msg ?: "")
        }
    }

    /**
     * Pairs the slide-out-to-right exit with the slide-in that onCreate requests.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.sdk_slide_out_from_right2)
    }

    /**
     * Has three steps: on API 28+ it probes the cutout, on API 23+ it lays content under a
     * transparent status bar, and on every call it attaches the layout listener once, resizes the
     * spacer and hides the action bar.
     */
    open fun adaptDisplay() {
        if (Build.VERSION.SDK_INT >= 28) {
            // Only the first five passes with no saved inset probe the cutout; cutoutProbeCount
            // counts the passes and onCreate resets it to 0, so each new activity gets five more
            // tries.
            if (Config.cutoutProbeCount < 5 && Config.cutoutInsetTop == 0) {
                val window = window
                val decorView = window.decorView
                // rootWindowInsets is null until the decor view is attached, so an early pass
                // finds no cutout and only uses up one of the probes.
                val windowInsets = decorView.rootWindowInsets
                val displayCutout = windowInsets?.displayCutout
                var hasCutout = false
                // A cutout is counted only when insets, the cutout and its bounding rects are all
                // present; its top safe inset is then kept in cutoutInsetTop for adjustSpaceView.
                if (windowInsets != null && displayCutout != null && displayCutout.boundingRects != null) {
                    Config.cutoutInsetTop = displayCutout.safeInsetTop
                    hasCutout = true
                }
                AppLogger.debug.write("screen_adapt", "==判断是否有刘海屏？==" + "第" + (Config.cutoutProbeCount + 1).toString() + "次")
                if (hasCutout) {
                    AppLogger.debug.write("screen_adapt", "有刘海屏====height==>>" + Config.cutoutInsetTop)
                } else {
                    Config.cutoutInsetTop = 0
                }
                // The count still rises when no cutout was found.
                Config.cutoutProbeCount++
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            val decorView = window.decorView
            // The light status-bar icon flag is used only when theme_config reads exactly 10086;
            // any other value, including 3, takes the stable-layout branch.
            val lightStyle = PreferencesUtils.getInt(this, "theme_data", "theme_config", 3) == 10086
            // Both branches include LAYOUT_FULLSCREEN, so content draws behind the status bar and
            // the spacer view supplies the gap.
            decorView.systemUiVisibility = if (lightStyle) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN else View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }
        val window = window
        val decorView = window.decorView
        // The listener is added once; it runs adaptDisplay again after each layout change.
        if (layoutListener == null) {
            layoutListener = LayoutChangeListener(this)
            decorView.addOnLayoutChangeListener(layoutListener)
        }
        val resourceId = resources.getIdentifier("statusBarBackground", "id", "android")
        window.findViewById<View>(resourceId)
        // Runs after the probe so the spacer uses an inset saved during this same call.
        adjustSpaceView()
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * Sizes R.id.space_id, when the layout has one, to the saved cutout inset, or to the
     * status_height dimension when none is saved. It broadcasts action.STATUS_HEIGHT_CHANGED only
     * when the height changes. For example, with no cutout, an old height of 0 and status_height
     * of 24dp at density 3, the height becomes 72 px and one broadcast goes out; a second call
     * then finds 72 and sends nothing.
     */
    private fun adjustSpaceView() {
        val spaceView = findViewById<View>(R.id.space_id)
        spaceView?.let {
            val oldH = it.layoutParams.height
            var curH = 0
            if (Config.cutoutInsetTop == 0) {
                curH = resources.getDimension(R.dimen.status_height).toInt()
                if (curH != oldH) {
                    val layoutParams = it.layoutParams
                    layoutParams.height = curH
                    it.setLayoutParams(layoutParams)
                    AppLogger.debug.write("screen_adapt", "无刘海屏=设置spaceView=原高度=>>" + oldH + "==新高度==>>" + curH)
                    sendBroadcast(Intent("action.STATUS_HEIGHT_CHANGED"))
                }
            } else if (oldH != Config.cutoutInsetTop && Config.cutoutInsetTop > 0) {
                curH = Config.cutoutInsetTop
                val layoutParams = it.layoutParams
                layoutParams.height = curH
                it.setLayoutParams(layoutParams)
                AppLogger.debug.write("screen_adapt", "有刘海屏=设置spaceView=原高度=>>" + oldH + "==新高度==>>" + curH)
                sendBroadcast(Intent("action.STATUS_HEIGHT_CHANGED"))
            }
        }
    }

    /**
     * 防重复点击：当前是否允许执行操作。
     */
    fun canPerformAction(): Boolean {
        return clickThrottle.tryAcquire()
    }

    open fun exit() {
        finish()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only the counter is reset; an inset already saved in Config stays, and while it is
        // non-zero adaptDisplay skips probing.
        Config.cutoutProbeCount = 0
        // Requested before super.onCreate: the new screen slides in from the right while the one
        // below stays shown.
        overridePendingTransition(R.anim.sdk_slide_in_from_right2, R.anim.sdk_activity_keep_show)
        super.onCreate(savedInstanceState)
        // Cleared again in onDestroy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // If the read throws, 7 remains and the system default locale is used; a stored value
        // other than 5, 6 or 7 leaves the configuration's locale unchanged.
        var langStyle = 7
        try {
            langStyle = PreferencesUtils.getInt(this, "theme_data", "language_config", 5)
        } catch (ex: Exception) {
        }
        val localeCfg = resources.configuration
        when (langStyle) {
            5 -> localeCfg.setLocale(Locale.SIMPLIFIED_CHINESE)
            6 -> localeCfg.setLocale(Locale.TRADITIONAL_CHINESE)
            7 -> localeCfg.setLocale(Locale.getDefault())
        }
        // Runs before setContentView so the inflated layout resolves strings in the chosen locale.
        resources.updateConfiguration(localeCfg, resources.displayMetrics)
        // The theme is also set before inflation so views take its attributes.
        when (PreferencesUtils.getInt(this, "theme_data", "theme_config", 3)) {
            4 -> setTheme(R.style.AppTheme_Dark)
            3 -> setTheme(R.style.AppTheme_Light)
            else -> setTheme(0)
        }
        // Read after updateConfiguration, so this holds the applied locale rather than the one the
        // process started with.
        currentLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.toLanguageTags()
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale.language
        }
        setContentView(getLayoutId())
        // Runs after setContentView, so views exist, but before initViews.
        handleExtras(intent.extras)
        // Every action from getActions is added to the filter. A failed registerLocal is only
        // logged, and receiverHelper is still stored and onPostRegister still runs.
        with(BroadcastRegister(this, ReceiverCallback(this))) {
            val actionList = this@BaseActivity.getActions()
            var i = 0
            while (i < actionList.size) {
                filter.addAction(actionList[i])
                ++i
            }
            try {
                registerLocal()
            } catch (ex: Exception) {
                AppLogger.debug.writeError("BroadcastRegister", "广播注册失败。", ex)
            }
            receiverHelper = this
            onPostRegister()
        }

        initListeners()
        // The layout must contain tv_app_right and tv_app_back, because both lookups are
        // dereferenced without a null check.
        findViewById<View>(R.id.tv_app_right).setOnClickListener(BaseActivityClickListener(0, this))
        findViewById<View>(R.id.tv_app_back).setOnClickListener(BaseActivityClickListener(1, this))
        initViews()
        // The display is adapted after initViews, so subclass view setup comes first.
        adaptDisplay()
        // Prevent the phases of left/right operation button title misalignment.
        alignTitleButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        progressDialog?.dismiss()
        // Null only if onCreate never reached the registration block.
        if (null != receiverHelper) {
            receiverHelper!!.unregisterLocal()
        }
    }

    /**
     * The stored preference is reapplied only when the live language tags differ from
     * currentLanguage. currentLanguage is not updated here, so every later resume compares against
     * the value from onCreate.
     */
    override fun onResume() {
        super.onResume()
        val newLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.toLanguageTags()
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale.language
        }
        if (newLanguage != currentLanguage) {
            var langStyle = 7
            try {
                langStyle = PreferencesUtils.getInt(this, "theme_data", "language_config", 5)
            } catch (ex: Exception) {
            }
            val localeCfg = this.resources.configuration
            when (langStyle) {
                5 -> localeCfg.setLocale(Locale.SIMPLIFIED_CHINESE)
                6 -> localeCfg.setLocale(Locale.TRADITIONAL_CHINESE)
                7 -> localeCfg.setLocale(Locale.getDefault())
            }
            resources.updateConfiguration(localeCfg, resources.displayMetrics)
        }
    }

    /**
     * When the right button is wider, both buttons get its width so the title sits centered; for
     * example, back 80 and right 120 set both to 120. Equal widths change nothing. When the back
     * button is wider, the buttons keep their widths and only the title padding changes.
     */
    protected open fun alignTitleButtons() {
        //---------------------------------------------
        // Prevent the phases of left/right operation button title misalignment.
        //---------------------------------------------
        val rightBtn = findViewById<View>(R.id.tv_app_right)
        val backBtn = findViewById<View>(R.id.tv_app_back)

        // A missing view counts as width 0.
        val rightWidth = if (rightBtn != null) rightBtn.width else 0
        val leftWidth = if (backBtn != null) backBtn.width else 0

        //alignRightBtn
        if (leftWidth < rightWidth) {
            // Resizing needs both views; if either is missing, the widths stay as they are.
            if (backBtn != null && rightBtn != null) {
                val backParams = backBtn.layoutParams
                val rightParams = rightBtn.layoutParams

                backParams.width = rightWidth
                rightParams.width = rightWidth
                backBtn.layoutParams = backParams
                rightBtn.layoutParams = rightParams
            }
        }
        //alignLeftBtn
        else if (leftWidth > rightWidth) {
            val titleView = findViewById<TextView>(R.id.tv_app_title)
            if (titleView != null) {
                // A wider back button pads the title on the right by the difference, for example
                // 120 minus 80 gives 40 px extra, in place of what an earlier call added.
                val oldSpace = leftWidth - rightWidth
                titleView.setPadding(titleView.paddingLeft, 0, titleView.paddingRight - titlePadding + oldSpace, 0)
                titlePadding = oldSpace
            }
        }
    }

    fun setBackVisible(enable: Boolean) {
        findViewById<TextView>(R.id.tv_app_back).visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * Button width follows the text, so alignment runs again once the button is laid out.
     * doOnLayout runs the action at once if the view is laid out with no pending layout request,
     * and otherwise after the next layout.
     */
    open fun setRightText(rightText: String) {
        val txtvRight = findViewById<TextView>(R.id.tv_app_right)
        txtvRight.text = rightText
        txtvRight.doOnLayout { alignTitleButtons() }
    }

    open fun setTitleRes(titleId: Int) {
        findViewById<TextView>(R.id.tv_app_title).setText(titleId)
    }

    fun setTitleText(title: CharSequence?) {
        val titleTv = findViewById<TextView>(R.id.tv_app_title)
        titleTv.text = title
    }

    fun setRightVisible(enable: Boolean) {
        findViewById<TextView>(R.id.tv_app_right).visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing while the activity is finishing. A null message falls back to
     * getLoadingMessage. An existing dialog is reused, and if it is already showing only its
     * message is replaced. canDismiss then sets both back-key and outside-touch cancelling,
     * replacing the true values set when the dialog is created.
     */
    open fun showProgressDialog(canDismiss: Boolean, waitingMsg: String?) {
        if (isFinishing) {
            return
        }
        var hintMsg = waitingMsg
        if (hintMsg == null) {
            hintMsg = getLoadingMessage()
        }
        var progressDlg: ProgressDialog? = progressDialog ?: ProgressDialog(this).apply {
            isIndeterminate = true
            setCanceledOnTouchOutside(true)
            setCancelable(true)
        }

        progressDlg?.apply {
            if (isShowing) {
                setMessage(hintMsg)
            } else {
                setMessage(hintMsg)
                show()
            }

            progressDialog = this
            setCanceledOnTouchOutside(canDismiss)
            setCancelable(canDismiss)
        }

    }

    companion object {

        /**
         * Copies extras into the intent when given. A non-Activity context such as the application
         * needs FLAG_ACTIVITY_NEW_TASK to start an activity, so the flag is added in that case.
         */
        fun start(context: Context, cancelCurrentActivity: Boolean = false, extras: Bundle? = null, cls: Class<*>, listener: ActivityStarter.Callback? = null) {
            val intent = Intent(context, cls)
            if (null != extras) {
                intent.putExtras(extras)
            }
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
