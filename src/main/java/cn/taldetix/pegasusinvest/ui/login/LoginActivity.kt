/*
 * Runs the sign-in screen, where a user logs in with a password or an SMS code for a mainland or
 * Hong Kong number, or starts WeChat authorization. handleExtras can skip the screen entirely by
 * opening MainActivity when login is skipped or a session token is already stored. Clicks and text
 * changes feed the lazily built SignUpSignInViewModel, and its LiveData results come back through
 * observers that save the account and open MainActivity, or report errors. The fields
 * isPasswordLogin, isHkPhone and countdownSeconds are shared by the click handlers, the observers,
 * updateLoginButton and CountdownHandler, which together drive the code button's 60-second
 * countdown.
 */
package cn.taldetix.pegasusinvest.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import app.common.AppHelper
import app.common.AppLogger
import app.common.md5
import app.common.PreferencesUtils
import app.common.ResourceUtils
import app.network.api.CoroutineLauncher
import app.network.api.RetrofitClient
import app.ui.callbacks.widgets.DialogBuilder
import app.ui.callbacks.ItemSelectListener
import app.lib.core.ui.callbacks.ConfirmDialogListener
import app.lib.core.ui.callbacks.PrivacyLinkSpan
import app.lib.core.ui.callbacks.PrivacyDialogListener
import com.lighthorse.tmzt.R
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.doAsync
import kotlin.system.exitProcess

class LoginActivity : BaseActivity() {

    /**
     * Built on first access, which is the queryStaticAddress call in initViews or an observer
     * registration; ViewModelProvider hands back the same instance for this activity across
     * configuration changes.
     */
    private val signInViewModel by lazy {
        ViewModelProvider(
            this@LoginActivity,
            ViewModelFactory(
                ApiHelperImpl(
                    RetrofitClient.apiService
                )
            )
        ).get(SignUpSignInViewModel::class.java)
    }

    private var passwordVisible = false
    /**
     * Read from the "is_logout" extra in handleExtras; while true, the stored session is not used
     * to skip this screen.
     */
    private var isLogout = false
    /**
     * Set only from the area dropdown: position 1 selects the Hong Kong number check, and any
     * other position selects the mainland check.
     */
    private var isHkPhone = false
    private var wxApi: IWXAPI? = null
    /**
     * Seconds left before another code may be requested; each CountdownHandler tick decrements it
     * and clamps it at 0.
     */
    private var countdownSeconds = 60
    private var isPasswordLogin = true
    /**
     * Value stored under "user_pwd", loaded in initViews and written back on a successful login.
     */
    private var savedPassword = ""

    @SuppressLint("HandlerLeak")
    private val countdownHandler = CountdownHandler()

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun getLoadingMessage() = getString(R.string.login_waiting)

    /**
     * onReceive has a branch for each of these four actions.
     */
    override fun getActions(): MutableList<String> {
        return mutableListOf(
            "broadcast.goto.login",
            "broadcast.LOGIN_SUCCESS",
            "wechat_oauthed",
            "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"
        )
    }

    /**
     * Shared by the back key and exit(); confirming clears the user data, finishes the activity
     * and ends the process with status 0, while cancelling only closes the dialog.
     */
    private fun showExitDialog() {
        with(DialogBuilder(this)) {
            title = ""
            setMessage(R.string.login_exit_app)
            cancelTextColor = ResourceUtils.getThemeColor(this@LoginActivity, R.attr.dialog_cancel)
            confirmTextColor =
                ResourceUtils.getThemeColor(this@LoginActivity, R.attr.dialog_confirm)
            gravity = Gravity.CENTER
            setConfirmText(R.string.login_exit_confirm)
            setCancelText(R.string.btn_cancel)
            clickListener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AppHelper.clearUserData()
                    finish()
                    exitProcess(0)
                } else dialog.dismiss()
            }
            show()
        }
    }

    override fun initViews() {
        // Prefills the last account saved by a successful login; with nothing stored, the field is
        // left empty.
        val phoneNumber = PreferencesUtils.getString(
            this,
            "sp_data",
            "user_account"
        ) ?: ""
        savedPassword = PreferencesUtils.getString(
            this,
            "sp_data",
            "user_pwd"
        ) ?: ""
        et_login_phone.setText(phoneNumber)
        // the agreement pages opened from here read their addresses from ServerManager.staticAddress
        signInViewModel.queryStaticAddress()
    }

    override fun initListeners() {
        //注册微信
        wxApi = WXAPIFactory.createWXAPI(this, ServerManager.getWxAppId(), true)
        wxApi?.registerApp(ServerManager.getWxAppId())

        signInViewModel.loginResultLive.observe(this, Observer { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    dismissProgressDialog()
                    // With no stored password and password login chosen, the MD5 of the typed text
                    // is stored; in every other case the stored value is written back unchanged.
                    val encodePwd = if (TextUtils.isEmpty(savedPassword) && isPasswordLogin) {
                        md5(et_login_pwd.text.toString())
                    } else {
                        savedPassword
                    }
                    val account = et_login_phone.text.toString()
                    PreferencesUtils.putString(
                        this@LoginActivity,
                        "sp_data",
                        "user_account", account
                    )
                    PreferencesUtils.putString(
                        this@LoginActivity,
                        "sp_data",
                        "user_pwd", encodePwd
                    )
                    // The account and password are persisted before
                    // MainActivity starts and this screen finishes.
                    AppHelper.saveSessionCode(this@LoginActivity, AppHelper.token)
                    BaseActivity.start(this@LoginActivity, cls = MainActivity::class.java)
                    finish()
                }
                Resource.Status.ERROR -> {
                    dismissProgressDialog()
                    // Only code 777 gets a confirm dialog that shows the server message and hands
                    // its buttons to ConfirmDialogListener; every other error code goes to
                    // handleErrorCode.
                    if (resource.code == 777) {
                        with(DialogBuilder(this)) {
                            title = ""
                            message = resource.message
                            cancelTextColor =
                                ResourceUtils.getThemeColor(this@LoginActivity, R.attr.dialog_cancel)
                            confirmTextColor = ResourceUtils.getThemeColor(
                                this@LoginActivity,
                                R.attr.dialog_confirm
                            )
                            gravity = Gravity.CENTER
                            setConfirmText(R.string.btn_ok)
                            setCancelText(R.string.btn_cancel)
                            clickListener = ConfirmDialogListener(this@LoginActivity)
                            show()
                        }
                    } else {
                        handleErrorCode(resource.code, resource.message)
                    }
                }
                Resource.Status.LOADING -> {
                    showProgressDialog(true, null)
                }
            }
        })
        signInViewModel.verifyCodeResult.observe(this, Observer { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                }
                Resource.Status.ERROR -> {
                    handleErrorCode(resource.code, resource.message)
                    // Cancels the running countdown and sends one tick with 0 seconds; the tick
                    // drops the value to -1, clamps it to 0 and re-enables the button at once.
                    countdownHandler.removeMessages(0)
                    countdownSeconds = 0
                    countdownHandler.sendEmptyMessage(0)
                }
                Resource.Status.LOADING -> {
                }
            }
        })

        setTitleRes(R.string.login_title)
        tv_login_get_code.setOnClickListener {
            val mobile = et_login_phone.text.toString()
            // The same area-dependent check as in updateLoginButton, so an invalid number shows a
            // toast and no code is requested.
            val validMobile =
                if (isHkPhone) CoroutineLauncher.PercentParser.isValidHkPhone(mobile) else CoroutineLauncher.PercentParser.isValidMainlandPhone(
                    mobile
                )
            if (!validMobile) {
                CoroutineLauncher.PercentParser.showToast(this, R.string.hint_input_correct_mobile)
            } else {
                // Clears any pending tick first, so a restart never leaves two delayed chains
                // running, which would make the countdown fall two seconds per second.
                countdownHandler.removeMessages(0)
                signInViewModel.getVerifyCode(mobile, 1)
                // Recorded so that a recreated screen can resume the countdown from the time the
                // code was requested.
                AppHelper.loginCodeTime = System.currentTimeMillis()
                countdownSeconds = 60
                countdownHandler.sendEmptyMessage(0)
            }
        }

        tv_login_switch_way.setOnClickListener {
            // Switching the mode swaps the code and password groups and relabels the switch to
            // name the other mode, then re-checks the login button because a different field now
            // decides it.
            isPasswordLogin = !isPasswordLogin
            if (isPasswordLogin) {
                group_code.visibility = View.GONE
                group_pwd.visibility = View.VISIBLE
                tv_login_reset_pwd.visibility = View.VISIBLE
                tv_login_switch_way.text = getString(R.string.login_code_way)
            } else {
                group_code.visibility = View.VISIBLE
                group_pwd.visibility = View.GONE
                tv_login_reset_pwd.visibility = View.GONE
                tv_login_switch_way.text = getString(R.string.login_pwd_way)
            }
            updateLoginButton()
        }

        tv_to_register.setOnClickListener {
            // Like the other buttons on this screen, the click acts only while
            // canPerformAction() returns true.
            if (canPerformAction()) {
                val bundle = Bundle()
                bundle.putString("pageTitle", getString(R.string.privacy_dialog_title))
                bundle.putString("key_url", ServerManager.getPrivacyUrl())
                FunctionActivity.launchWithFlag(this, 18, bundle)
            }
        }

        tv_login_reset_pwd.setOnClickListener {
            if (canPerformAction()) {
                BaseActivity.start(this, cls = ForgetPwdActivity::class.java)
            }
        }
        btn_login.setOnClickListener {
            if (canPerformAction()) {
                AppLogger.debug.e("btn_click", "login click!!!")
                // hide the soft keyboard
                val decorView = window.peekDecorView()
                if (decorView != null && decorView.windowToken != null) {
                    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(decorView.windowToken, 0)
                }
                // With remote access disabled, MainActivity opens at once with no request, and
                // this screen is not finished.
                if (!ServerManager.isRemoteEnable()) {
                    BaseActivity.start(this, cls = MainActivity::class.java)
                } else {
                    val deviceID = AppHelper.getDeviceUuid(this)
                    val account = et_login_phone.text.toString()
                    if (isPasswordLogin) {
                        val password = et_login_pwd.text.toString()
                        // Any WeChat details held in AppHelper.wxLoginInfo go along with a
                        // password login; when that object is null, each value is an empty string.
                        val openId = AppHelper.wxLoginInfo?.openId ?: ""
                        val nickName = AppHelper.wxLoginInfo?.nickName ?: ""
                        val headImg = AppHelper.wxLoginInfo?.headImgUrl ?: ""
                        signInViewModel.login(account, false, password, deviceID, openId, nickName, headImg)
                    } else {
                        val code = et_login_code.text.toString()
                        // Code login sends only the account, the typed code and the device id.
                        signInViewModel.codeLogin(account, code, deviceID)
                    }
                }
            }
        }

        iv_login_pwd_mask.setOnClickListener {
            // Each tap flips between a plain-text and a masked field and swaps the eye icon to
            // match.
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                et_login_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                iv_login_pwd_mask.setImageResource(R.mipmap.ic_pwd_show)
            } else {
                et_login_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
                iv_login_pwd_mask.setImageResource(R.mipmap.ic_pwd_hide)
            }
            // Puts the cursor after the last character once the masking method has changed.
            et_login_pwd.setSelection(et_login_pwd.text.length)
        }

        et_login_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }
        })

        // Assigning the array replaces every filter the field had before with TrimLengthFilter
        // alone.
        et_login_pwd.filters = arrayOf(TrimLengthFilter)
        et_login_pwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }
        })

        et_login_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }
        })

        // support mainland and HK phone
        val typeArray = resources.getStringArray(R.array.phone_type).asList()
        tv_login_trance.setOnClickListener {
            AppHelper.showDropdown(
                this,
                typeArray,
                tv_login_trance,
                object : ItemSelectListener<String> {
                    override fun onItemSelected(holder: RecyclerView.ViewHolder?, model: String, position: Int) {
                        // For example, picking the second entry of the phone_type array sets Hong
                        // Kong mode, and the button is re-checked because the same number may pass
                        // one check and fail the other.
                        isHkPhone = position == 1
                        updateLoginButton()
                    }
                }
            )
        }

        iv_login_wechat.setOnClickListener {
            if (canPerformAction()) {
                // A missing SDK instance and an uninstalled WeChat app both end in the same toast.
                if (wxApi == null || !wxApi!!.isWXAppInstalled) {
                    CoroutineLauncher.PercentParser.showToast(this, R.string.hint_wx_not_install)
                } else doAsync {
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "wechat_sdk_demo_test"
                    WXAPIFactory.createWXAPI(
                        this@LoginActivity,
                        ServerManager.getWxAppId()
                    ).sendReq(req)
                }
            }
        }

        // Resumes a countdown that was started before this screen was recreated. loginCodeTime
        // is set when a code is requested. For example, reopening 25 s later gives timeDiff 25 and
        // countdownSeconds 35, and the first tick shows "34s". At 60 s or more, the button stays
        // enabled.
        val curTime = System.currentTimeMillis()
        val timeDiff = ((curTime - AppHelper.loginCodeTime) / 1000).toInt()
        if (timeDiff < 60) {
            countdownSeconds = 60 - timeDiff
            tv_login_get_code.isEnabled = false
            countdownHandler.sendEmptyMessage(0)
        }
        // The privacy dialog appears whenever "is_privacy_show" is true, and a missing key counts
        // as true; PrivacyDialogListener receives the user's choice.
        if (getSharedPreferences(
                "sp_data",
                Context.MODE_PRIVATE
            ).getBoolean(
                "is_privacy_show", true
            )
        ) {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null)
            val tvDes = view.findViewById<TextView>(R.id.privacy_content_function_id)
            val privacyName = getString(R.string.privacy_dialog_content3)
            val ss = SpannableString(privacyName)
            val span = PrivacyLinkSpan(this)
            // The link span covers the whole content3 string, which is placed between content2 and
            // content4.
            ss.setSpan(span, 0, privacyName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            tvDes.append(getString(R.string.privacy_dialog_content2))
            tvDes.append(ss)
            tvDes.append(getString(R.string.privacy_dialog_content4))
            // LinkMovementMethod is what lets the TextView pass taps on to the span.
            tvDes.movementMethod = LinkMovementMethod.getInstance()
            with(DialogBuilder(this)) {
                setTitle(R.string.privacy_dialog_title)
                setCustomView(view)
                cancelTextColor =
                    ResourceUtils.getThemeColor(this@LoginActivity, R.attr.dialog_cancel)
                confirmTextColor =
                    ResourceUtils.getThemeColor(this@LoginActivity, R.attr.dialog_confirm)
                gravity = Gravity.CENTER
                setConfirmText(R.string.register_agree_protocol)
                setCancelText(R.string.privacy_dialog_refuse)
                clickListener = PrivacyDialogListener(this@LoginActivity)
                show()
            }
        }
    }

    override fun onBackPressed() {
        showExitDialog()
    }

    override fun exit() {
        showExitDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending ticks are removed so that none arrives after the screen is destroyed.
        countdownHandler.removeMessages(0)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Handles the four actions from getActions: "broadcast.goto.login" fills the phone field
        // when the extra "mobile" is not empty, "broadcast.LOGIN_SUCCESS" closes the screen, the
        // WeChat refresh action registers the app id again, and "wechat_oauthed" sends the code
        // from the "data" extra with the device id to getWxLoginInfo.
        when (intent!!.action) {
            "broadcast.goto.login" -> {
                val phone = intent.getStringExtra("mobile") ?: ""
                if (!TextUtils.isEmpty(phone)) {
                    et_login_phone.setText(phone)
                }
            }
            "broadcast.LOGIN_SUCCESS" -> finish()
            "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP" -> {
                WXAPIFactory.createWXAPI(this, ServerManager.getWxAppId(), true)
                    .registerApp(ServerManager.getWxAppId())
            }
            "wechat_oauthed" -> {
                val code = intent.getStringExtra("data")
                if (code != null) {
                    AppLogger.debug.e("wx_login", "get oauthed")
                    val deviceId = AppHelper.getDeviceUuid(this)
                    signInViewModel.getWxLoginInfo(code, "", deviceId)
                }
            }
        }
    }

    /**
     * The login button is enabled only when the number passes the check for the selected area and
     * the field for the current mode is not empty. For example, a valid mainland number with an
     * empty password field in password mode leaves the button disabled, even if a code has been
     * typed.
     */
    private fun updateLoginButton() {
        val mobile = et_login_phone.text.toString()
        val password = et_login_pwd.text.toString()
        val code = et_login_code.text.toString()
        val validPhone =
            if (isHkPhone) CoroutineLauncher.PercentParser.isValidHkPhone(
                mobile
            ) else CoroutineLauncher.PercentParser.isValidMainlandPhone(mobile)
        if (isPasswordLogin) btn_login.isEnabled =
            validPhone && password.isNotEmpty() else btn_login.isEnabled =
            validPhone && code.isNotEmpty()
    }

    /**
     * Stored value 5 maps to "zh_CN" and 6 to "zh_TW", and a missing key reads as 5. A read that
     * throws yields 7, which, like any other value, leaves the language as an empty string.
     */
    private fun initLanguage() {
        val language = try {
            PreferencesUtils.getInt(
                this, "theme_data", "language_config",
                5
            )
        } catch (e: Exception) {
            7
        }
        AppHelper.language = when (language) {
            5 -> "zh_CN"
            6 -> "zh_TW"
            else -> ""
        }
    }

    override fun handleExtras(bundle: Bundle?) {
        // The language is set before any check that might finish this screen.
        initLanguage()
        if (bundle != null) {
            isLogout = bundle.getBoolean("is_logout", false)
        }
        // Skip-login mode opens MainActivity and finishes before is_logout or any stored session
        // is consulted.
        if (ServerManager.isSkipLogin()) {
            Intent(this, MainActivity::class.java).let {
                startActivity(it)
            }
            finish()
        } else if (!isLogout) {
            // A temporary session from ServerManager takes priority, and the stored
            // "session_code_release" is the fallback; when both are empty, the login screen stays
            // open.
            val tmpToken = if (!TextUtils.isEmpty(ServerManager.getTmpSession())) {
                ServerManager.getTmpSession()
            } else {
                PreferencesUtils.getString(this, "sp_data", "session_code_release") ?: ""
            }
            if (!TextUtils.isEmpty(tmpToken)) {
                AppHelper.token = tmpToken
                AppHelper.loggedIn = true
                Intent(this, MainActivity::class.java).let {
                    startActivity(it)
                }
                finish()
            }
        }
    }

    /**
     * Password input filter. Once the field already holds 16 characters, every insertion or
     * replacement is rejected by returning "". Otherwise the inserted text is trimmed, so a pasted
     * " ab " arrives as "ab", and cut to the room left below 16. A deletion has empty source text,
     * so returning "" still lets it through.
     */
    object TrimLengthFilter : InputFilter {
        override fun filter(
            source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int
        ): CharSequence {
            return if ((dest?.length ?: 0) >= 16) {
                ""
            } else {
                source.toString().trim().take(16 - (dest?.length ?: 0))
            }
        }
    }

    /**
     * Each message with what 0 is one tick, and a tick that leaves seconds above 0 posts the next
     * one a second later. For example, starting at 60, the first tick shows "59s", and the
     * sixtieth tick restores the "get code" label and re-enables the button.
     */
    inner class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            countdownSeconds--
            if (countdownSeconds < 0) countdownSeconds = 0
            if (countdownSeconds == 0) {
                tv_login_get_code?.text = getString(R.string.login_get_code)
                tv_login_get_code?.isEnabled = true
            } else {
                tv_login_get_code?.text = "" + countdownSeconds + "s"
                tv_login_get_code?.isEnabled = false
                sendEmptyMessageDelayed(0, 1000)
            }
        }
    }
}
