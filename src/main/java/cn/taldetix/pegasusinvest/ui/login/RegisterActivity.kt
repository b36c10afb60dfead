/*
 * A phone-number registration screen: it requests a verification code, runs a 60-second resend
 * countdown and submits the phone number and code to SignUpSignInViewModel for checking. One
 * ClickHandler class, chosen by an integer id, handles every tap. The two text fields, the
 * checkbox and the region dropdown all call updateButtonState to decide whether the register
 * button is enabled. The countdown is shared state: the countdownSeconds field plus a Handler that
 * reposts message 0 once a second. After a successful code check, a protocol page opens for
 * result, and only an isAllRead answer moves on to FunctionActivity.
 */
package cn.taldetix.pegasusinvest.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.common.AppHelper
import app.network.api.CoroutineLauncher
import app.network.api.RetrofitClient
import app.ui.callbacks.ItemSelectListener

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.model.StaticAddress
import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.data.util.Status
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.web.WebActivity

import com.lighthorse.tmzt.R

class RegisterActivity : BaseActivity() {

    /**
     * Built lazily on first use, so ViewModelProvider receives the activity only once it exists;
     * the factory wraps ApiHelperImpl over RetrofitClient.apiService.
     */
    private val viewModel: SignUpSignInViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))).get(
            SignUpSignInViewModel::class.java)
    }
    /**
     * Set only by handleExtras; it stays null when no data_object extra arrives, and is passed
     * unchanged into the RegisterBean built in onActivityResult.
     */
    private var wxLoginInfo: WxLoginInfo? = null

    /**
     * onReceive handles the action named here by finishing this screen.
     */
    override fun getActions(): MutableList<String> {
        return mutableListOf("broadcast.goto.login")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    /**
     * The result of this query arrives later through the staticAddressResult observer registered
     * in onPostRegister.
     */
    override fun initViews() {
        viewModel.queryStaticAddress()
    }

    /**
     * ClickHandler ids map as follows: 0 requests a code, 1 finishes, 2 and 3 open the two
     * protocol pages, and 4 submits the code check.
     */
    override fun initListeners() {
        setTitleRes(R.string.register_title)

        val cb = findViewById<CheckBox>(R.id.cb_register)
        val str = getString(R.string.register_next_to_protocol)
        cb.text = str

        findViewById<TextView>(R.id.tv_register_get_code).setOnClickListener(
            ClickHandler(0, this))

        findViewById<TextView>(R.id.tv_to_login).setOnClickListener(ClickHandler(1, this))

        findViewById<TextView>(R.id.tv_register_privacy).setOnClickListener(
            ClickHandler(2, this))

        findViewById<TextView>(R.id.tv_register_risk).setOnClickListener(
            ClickHandler(3, this))

        findViewById<Button>(R.id.btn_register).setOnClickListener(
            ClickHandler(4, this))

        // Each edit re-runs updateButtonState, so the button always reflects the current field
        // contents.
        findViewById<EditText>(R.id.et_register_phone).addTextChangedListener(object
            : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateButtonState()
            }

            override fun beforeTextChanged(s: CharSequence?,
                                           start: Int,
                                           count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?,
                                       start: Int,
                                       before: Int,
                                       count: Int) {
            }
        })

        findViewById<EditText>(R.id.et_register_code).addTextChangedListener(object
            : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateButtonState()
            }

            override fun beforeTextChanged(s: CharSequence?,
                                           start: Int,
                                           count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?,
                                       start: Int,
                                       before: Int,
                                       count: Int) {
            }
        })

        findViewById<CheckBox>(R.id.cb_register).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?,
                                              isChecked: Boolean) {
                    updateButtonState()
                }
            })

        // The dropdown shows the phone_type entries; the selected position decides which phone
        // validator both the code request and the button check use.
        val array = resources.getStringArray(R.array.phone_type)
        val list = array.asList()
        findViewById<TextView>(R.id.tv_register_trance).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AppHelper.showDropdown(this@RegisterActivity,
                                           list,
                                           findViewById<TextView>(R.id.tv_register_trance),
                                           object : ItemSelectListener<String> {
                                               override fun onItemSelected(holder: RecyclerView.ViewHolder?,
                                                                           item: String,
                                                                           pos: Int) {
                                                   // Only position 1 selects overseas rules. For
                                                   // example, picking the second entry (pos 1) sets the
                                                   // flag to false, and any other position sets it back
                                                   // to true.
                                                   isMobileMainLand = pos != 1
                                                   updateButtonState()
                                               }
                                           })
                }
            })

        // 距上次获取验证码不足60秒时继续倒计时
        val timeDiff = ((System.currentTimeMillis() - AppHelper.registerCodeTime) / 1000).toInt()
        // The label is disabled before the first message because the handler decrements once as
        // soon as that message arrives.
        if (timeDiff < 60) {
            // The remaining time carries over from the last request anywhere that wrote
            // AppHelper.registerCodeTime. For example, if 25 s have elapsed, the countdown resumes
            // at 35 and the first tick shows "34s".
            countdownSeconds = 60 - timeDiff
            findViewById<TextView>(R.id.tv_register_get_code)?.isEnabled = false
            handler.sendEmptyMessage(0)
        }
    }

    /**
     * True means mainland phone validation applies, which is the default until the dropdown
     * changes it.
     */
    private var isMobileMainLand =
        true //当pos 不为1时，值设置为true， 表示选中的是中国大陆
    /**
     * This counter is read and written by the handler, by ClickHandler id 0 and by the
     * verifyCodeResult error branch, all on the main thread.
     */
    var countdownSeconds = 60
    @SuppressLint("HandlerLeak")
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            countdownSeconds--
            if (countdownSeconds < 0) {
                countdownSeconds = 0 //若秒数小于0设置为0
            }
            if (countdownSeconds == 0) {
                findViewById<TextView>(R.id.tv_register_get_code)?.text =
                    getString(R.string.login_get_code)
                findViewById<TextView>(R.id.tv_register_get_code)?.isEnabled = true
            }
            else {
                findViewById<TextView>(R.id.tv_register_get_code)?.text =
                    "${countdownSeconds}s"
                findViewById<TextView>(R.id.tv_register_get_code)?.isEnabled = false
                sendEmptyMessageDelayed(0, 1000) //每秒刷新倒计时
            }
        }
    }

    /**
     * Holds the activity so it can reach its private members (isMobileMainLand, handler,
     * viewModel); id selects the branch in onClick.
     */
    private class ClickHandler(private val id: Int, val activity: RegisterActivity)
        : View.OnClickListener {
        override fun onClick(v: View?) {
            when (id) {
                0 -> {
                    val str = activity.findViewById<EditText>(R.id.et_register_phone).text
                        .toString()
                    // Validation follows the region currently chosen in the dropdown; an invalid
                    // number shows a toast and sends no request.
                    val valid: Boolean = if (activity.isMobileMainLand) {
                        CoroutineLauncher.PercentParser.isMainlandPhone(str)
                    } else {
                        CoroutineLauncher.PercentParser.isOverseasPhone(str)
                    }

                    if (!valid) {
                        CoroutineLauncher.PercentParser.showToast(activity,
                                                                  R.string.hint_input_correct_mobile)
                        return
                    }
                    // Pending ticks are removed before restarting; otherwise an older chain would
                    // keep running and the counter would drop twice per second.
                    activity.handler.removeMessages(0)
                    // A failure of this request comes back through verifyCodeResult, which cuts
                    // the countdown to zero.
                    activity.viewModel.getVerifyCode(str, 2)
                    // The time is stored in AppHelper rather than on this activity, so a new
                    // instance of the screen resumes the remaining countdown in initListeners.
                    AppHelper.registerCodeTime = System.currentTimeMillis()

                    activity.countdownSeconds = 60
                    activity.handler.sendEmptyMessage(0)
                }
                1 -> activity.finish()
                // Opens protocol index 0; if ServerManager has no entry for it, the tap does
                // nothing.
                2 -> {
                    if (activity.canPerformAction()) {
                        val protocolResponse = ServerManager.getRegisterProtocol(0)
                        protocolResponse?.let {
                            WebActivity.launch(activity,
                                               it.url,
                                               it.name)
                        }
                    }
                }
                // The same as id 2 but for protocol index 1.
                3 -> {
                    if (activity.canPerformAction()) {
                        val protocolResponse = ServerManager.getRegisterProtocol(1)
                        protocolResponse?.let {
                            WebActivity.launch(activity,
                                               it.url,
                                               it.name)
                        }
                    }
                }
                4 -> {
                    // The keyboard is hidden only when a decor view and its window token exist,
                    // because peekDecorView can return null before the window is set up.
                    if (activity.window.peekDecorView() != null && activity.window.peekDecorView().windowToken != null) {
                        val inputMethodManager =
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(
                            activity.window.peekDecorView().windowToken,
                            0)
                    }

                    // The code is checked only while canPerformAction returns true. Otherwise
                    // the tap does nothing.
                    if (activity.canPerformAction()) {
                        val account =
                            activity.findViewById<EditText>(R.id.et_register_phone).text.toString()
                        val code = activity.findViewById<EditText>(R.id.et_register_code).text
                            .toString()
                        // The outcome is delivered to the registerResult observer in
                        // onPostRegister.
                        activity.viewModel.checkRegisterCode(account, code)
                    }
                }
            }
        }
    }

    /**
     * The button is enabled only when the account passes the current region's check, the code is
     * non-empty and the protocol box is ticked. For example, a valid number with code "1234" but
     * the box unticked leaves it disabled.
     */
    private fun updateButtonState() {
        val account = findViewById<EditText>(R.id.et_register_phone).text.toString()
        val code = findViewById<EditText>(R.id.et_register_code).text.toString()
        val hasReadProtocol = findViewById<CheckBox>(R.id.cb_register).isChecked

        val validateAccount = if (isMobileMainLand) {
            CoroutineLauncher.PercentParser.isMainlandPhone(account)
        } else {
            CoroutineLauncher.PercentParser.isOverseasPhone(account)
        }
        findViewById<Button>(R.id.btn_register).isEnabled =
            validateAccount && code.isNotEmpty() && hasReadProtocol
    }

    /**
     * The value under data_object is cast with as, so anything that is not a WxLoginInfo,
     * including null, throws here.
     */
    override fun handleExtras(bundle: Bundle?) {
        if (bundle != null) {
            if (bundle.containsKey("data_object")) {
                val dataObject = bundle.getSerializable("data_object")
                wxLoginInfo = dataObject as WxLoginInfo
            }
        }
    }

    /**
     * The observers use this activity as lifecycle owner, so they stop delivering once it is
     * destroyed.
     */
    override fun onPostRegister() {
        viewModel.verifyCodeResult.observe(this, Observer { data ->
            when (data.status) {
                Status.SUCCESS -> {
                }
                // After showing the error, the countdown is ended: pending ticks are cleared, the
                // counter is set to 0 and one message is sent, so the handler restores the
                // get-code label right away.
                Status.ERROR -> {
                    handleErrorCode(data.code, data.message)
                    handler.removeMessages(0)
                    countdownSeconds = 0
                    handler.sendEmptyMessage(0)
                }
                Status.LOADING -> {
                }
            }
        })

        // A successful code check does not finish registration by itself; it opens the protocol
        // page with request code 999, and onActivityResult continues from there.
        viewModel.registerResult.observe(this, Observer { data ->
            when (data.status) {
                Status.SUCCESS -> {
                    val intent = Intent(this, WebActivity::class.java)
                    intent.putExtra("url", ServerManager.registerProtocolUrl)
                    intent.putExtra("key_from", "from_register")
                    startActivityForResult(intent, 999)
                }
                Status.ERROR -> {
                    handleErrorCode(data.code, data.message)
                }
                Status.LOADING -> {
                }
            }
        })

        viewModel.staticAddressResult.observe(this, Observer { data ->
            when (data.status) {
                Status.SUCCESS -> {
                    val staticAddress: StaticAddress? = data.data
                }
                else -> {
                }
            }
        })
    }

    /**
     * The intent is force-unwrapped, so a null intent throws; every other action is ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent!!.action) {
            "broadcast.goto.login" -> finish()
        }
    }

    /**
     * Registration continues only for request 999 when the returned data carries isAllRead true; a
     * cancelled page or missing data leaves the user on this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == 999) {
            if (data != null) {
                val isAllRead = data.getBooleanExtra("isAllRead",false)
                if(isAllRead) {
                    // The account and code are read again from the fields at this moment, so any
                    // edits made after the check go into the bean.
                    val account = findViewById<EditText>(R.id.et_register_phone).text.toString()
                    val code = findViewById<EditText>(R.id.et_register_code).text.toString()
                    val data = RegisterBean(account, code, "", wxLoginInfo)
                    val bundle = Bundle()
                    bundle.putInt("flag", 0)
                    bundle.putString(
                        "pageTitle", "")

                    bundle.putSerializable("data_object", data)
                    // FunctionActivity receives the bean under data_object, together with flag 0
                    // and an empty pageTitle.
                    BaseActivity.start(
                        this,
                        false,
                        bundle,
                        FunctionActivity::class.java,
                        null)
                }
            }
        }
    }

    /**
     * Removing message 0 stops the self-reposting countdown chain, which would otherwise keep
     * touching this destroyed activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()

        handler.removeMessages(0)
    }
}
