/*
 * Runs a password-reset screen where the user picks phone or email, requests a verification code
 * and submits it for checking. On a successful check it opens FunctionActivity with a RegisterBean
 * built from the fields. Click handling, the countdown handler, the text watchers and
 * updateSubmitButton all read and change the activity's shared state: usePhone, isOverseas and
 * countdown. The resend cooldown survives leaving the screen because the send time is stored in
 * AppHelper.forgetPwdCodeTime and read back when listeners are set up. Either of two broadcasts
 * closes the screen.
 */
package cn.taldetix.pegasusinvest.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.common.AppHelper
import app.network.api.CoroutineLauncher
import app.network.api.CoroutineLauncher.PercentParser
import app.network.api.RetrofitClient
import app.ui.callbacks.ItemSelectListener

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity

import com.lighthorse.tmzt.R

class ForgetPwdActivity : BaseActivity() {

    /**
     * Chooses the phone validator. It becomes true only when dropdown position 1 is picked, and it
     * is reset to false whenever the screen switches back to phone mode.
     */
    private var isOverseas = false
    /**
     * Seconds left before the code buttons re-enable. CountdownHandler lowers it once per tick,
     * and 0 means no cooldown is running.
     */
    private var countdown = 60
    /**
     * True for phone mode and false for email mode. Action 3 flips it, and it decides which
     * identifier is submitted, which RegisterBean is built and which rule updateSubmitButton
     * applies.
     */
    private var usePhone = true

    /**
     * Built on first access instead of at construction. ViewModelProvider returns the same
     * instance for this activity on every later access.
     */
    private val viewModelLazy = lazy { ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))).get(
        SignUpSignInViewModel::class.java) }
    private val signInViewModel: SignUpSignInViewModel
        get() = viewModelLazy.value


    override fun getLayoutId(): Int {
        return R.layout.activity_forget_pwd
    }

    /**
     * Broadcast actions this screen listens for; onReceive closes the screen on either of them.
     */
    override fun getActions(): MutableList<String> {
        return mutableListOf(
            "broadcast.goto.login",
            "broadcast.LOGIN_SUCCESS"
        )
    }

    override fun initViews() {
        // The reply arrives through contactUsResult. LiveData hands its latest value to an
        // observer when it becomes active, so the reply reaches the observer added in
        // initListeners whichever runs first.
        signInViewModel.queryCustomerServiceInfo()
    }

    override fun initListeners() {
        this.signInViewModel.verifyCodeResult.observe(this@ForgetPwdActivity, { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    // Only 777 and 888 produce a toast, one for each channel; any other success
                    // code is silent.
                    when (resource.data?.code) {
                        777 -> CoroutineLauncher.PercentParser.showToast(this@ForgetPwdActivity, R.string.hint_code_send_to_mobile)
                        888 -> CoroutineLauncher.PercentParser.showToast(this@ForgetPwdActivity, R.string.hint_code_send_to_email)
                    }
                }
                Resource.Status.ERROR -> {
                    // A failed send ends the cooldown at once. Pending ticks are dropped and
                    // countdown is set to 0, so the one tick sent here lowers it to -1. The
                    // handler clamps that back to 0, which restores both button labels and
                    // re-enables them.
                    handleErrorCode(resource.code, resource.message)
                    countdownHandler.removeMessages(0)
                    this@ForgetPwdActivity.countdown = 0
                    countdownHandler.sendEmptyMessage(0)
                }
                Resource.Status.LOADING -> {
                }
            }
        })

        this.signInViewModel.registerResult.observe(this@ForgetPwdActivity, { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    // Values are read from the fields as they are now, not as they were sent. The
                    // phone is included in the bean even in email mode.
                    val phone = findViewById<EditText>(R.id.et_forget_phone).text.toString()
                    val code = findViewById<EditText>(R.id.et_forget_code).text.toString()
                    val bean = if (usePhone) RegisterBean(mobile = phone, code = code) else {
                        val email = findViewById<EditText>(R.id.et_forget_email).text.toString()
                        RegisterBean(mobile = phone, code = code, email = email)
                    }
                    FunctionActivity.launchWithTitle(this@ForgetPwdActivity, 1, dat = bean)
                }
                Resource.Status.ERROR -> handleErrorCode(resource.code, resource.message)
                Resource.Status.LOADING -> {
                }
            }
        })

        signInViewModel.contactUsResult.observe(this@ForgetPwdActivity, { result ->
            when (result.status) {
                Resource.Status.SUCCESS -> {
                    val contactUsResponse = result.data
                    // Only a non-null success replaces the label text. Any other result leaves the
                    // default number set further down.
                    if (contactUsResponse != null) {
                        val phone = contactUsResponse.phone
                        val textView = findViewById<TextView>(R.id.tv_reset_customer_service)
                        textView.text = String.format(getString(R.string.forget_pwd_customer_service), phone)
                    }
                }
                else -> {
                }
            }
        })

        setTitleRes(R.string.forget_pwd_title)
        // Numbers match ClickDispatcher's actions: 1 SMS, 2 email, 3 mode toggle, 4 submit; 0 is
        // attached to the support label below.
        findViewById<TextView>(R.id.tv_forget_get_code).setOnClickListener(ClickDispatcher(1, this))
        findViewById<TextView>(R.id.tv_forget_send_email).setOnClickListener(ClickDispatcher(2, this))
        findViewById<TextView>(R.id.tv_forget_reset_way).setOnClickListener(ClickDispatcher(3, this))
        findViewById<Button>(R.id.btn_forget_submit).setOnClickListener(ClickDispatcher(4, this))
        val phoneView  =findViewById<EditText>(R.id.et_forget_phone)
        // Each edit to the phone, email or code field recomputes whether submit is enabled.
        phoneView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton(this@ForgetPwdActivity)
            }

        })
        val emailView = findViewById<EditText>(R.id.et_forget_email)
        emailView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton(this@ForgetPwdActivity)
            }

        })
        // Trimming is applied to the email field only.
        emailView.filters = arrayOf(TrimFilter)
        val codeView = findViewById<EditText>(R.id.et_forget_code)
        codeView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton(this@ForgetPwdActivity)
            }

        })
        val phones = resources.getStringArray(R.array.phone_type).asList()
        findViewById<TextView>(R.id.tv_forget_pwd_trance).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                AppHelper.showDropdown(
                    this@ForgetPwdActivity,
                    phones,
                    findViewById(R.id.tv_forget_pwd_trance),
                    object : ItemSelectListener<String> {
                        override fun onItemSelected(
                            viewHolder: RecyclerView.ViewHolder?,
                            data: String,
                            position: Int
                        ) {
                            // The selection changes only the validator and the submit state.
                            isOverseas = position == 1
                            updateSubmitButton(this@ForgetPwdActivity)
                        }
                    })
            }
        })
        // Action 0 takes the number from this label after its first five characters. It therefore
        // relies on the formatted string placing the number at index 5.
        findViewById<TextView>(R.id.tv_reset_customer_service).setOnClickListener(ClickDispatcher(0, this))
        val currentPhone = getString(R.string.customer_service_tel)
        findViewById<TextView>(R.id.tv_reset_customer_service).text = String.format(getString(R.string.forget_pwd_customer_service), currentPhone)
        val nowTimestamp = System.currentTimeMillis()
        // Whole seconds since the last code request. Integer division truncates, so 20.9 s counts
        // as 20.
        val timeDiff = ((nowTimestamp - (AppHelper.forgetPwdCodeTime)) / 1000).toInt()
        // A resend cooldown of 60 seconds is shared across screens through
        // AppHelper.forgetPwdCodeTime; e.g. reopening 20 s after a send gives countdown 40. If
        // forgetPwdCodeTime lies in the future, timeDiff is negative and countdown exceeds 60.
        if (timeDiff < 60) {
            this.countdown = 60 - timeDiff
            // The buttons are disabled right away instead of waiting for the first tick. That tick
            // lowers countdown before showing it, so a countdown of 40 first shows "39s".
            findViewById<TextView>(R.id.tv_forget_get_code)?.isEnabled = false
            findViewById<TextView>(R.id.tv_forget_send_email)?.isEnabled = false
            countdownHandler.sendEmptyMessage(0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending ticks are dropped so the handler does not go on updating views after the
        // activity is destroyed.
        countdownHandler.removeMessages(0)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent!!.action) {
            "broadcast.LOGIN_SUCCESS", "broadcast.goto.login" -> finish()
        }
    }

    /**
     * One listener type serves all buttons; action picks the behaviour: 0 call support, 1 send SMS
     * code, 2 send email code, 3 toggle phone/email mode, 4 submit.
     */
    private class ClickDispatcher(private val action: Int, private val target: ForgetPwdActivity) : View.OnClickListener {
        /**
         * Each case reads the fields at click time, so it always sees the current input and mode.
         */
        override fun onClick(v: View?) {
            when (action) {
                0 -> {
                    if (target.canPerformAction()) {
                        val text = target.findViewById<TextView>(R.id.tv_reset_customer_service).text.toString()
                        // For example, a label whose number starts at index 5 yields just the
                        // number for the dialer.
                        val phone = text.substring(5)
                        AppHelper.callPhone(target, phone)
                    }
                }
                1 -> {
                    val phone = target.findViewById<EditText>(R.id.et_forget_phone).text.toString()
                    // Validation follows the dropdown choice made while in phone mode.
                    val isValid = if (target.isOverseas) PercentParser.isValidOverseasPhone(
                        phone
                    ) else PercentParser.isValidMainlandPhone(phone)
                    if (!isValid) {
                        PercentParser.showToast(target, R.string.hint_input_correct_mobile)
                    } else {
                        // Pending ticks are removed first so only one tick chain runs. Two chains
                        // would each reschedule themselves, lowering countdown twice per second.
                        target.countdownHandler.removeMessages(0)
                        target.signInViewModel.getVerifyCode(phone, 3)
                        // Stored so that reopening the screen resumes the same cooldown through
                        // the timeDiff check.
                        AppHelper.forgetPwdCodeTime = System.currentTimeMillis()
                        target.countdown = 60
                        target.countdownHandler.sendEmptyMessage(0)
                        // Clearing the code fires the code watcher, which disables submit until a
                        // new code is typed.
                        target.findViewById<EditText>(R.id.et_forget_code).setText("")
                    }
                }
                2 -> {
                    val email = target.findViewById<EditText>(R.id.et_forget_email).text.toString()
                    if (!PercentParser.isValidEmail(email)) {
                        PercentParser.showToast(target, R.string.hint_input_correct_email)
                    } else {
                        target.countdownHandler.removeMessages(0)
                        // The third argument marks the request as an email code. Unlike action 1,
                        // both buttons are disabled here directly rather than on the first tick.
                        target.signInViewModel.getVerifyCode(email, 3, true)
                        target.findViewById<TextView>(R.id.tv_forget_get_code)!!.isEnabled = false
                        target.findViewById<TextView>(R.id.tv_forget_send_email)!!.isEnabled = false
                        AppHelper.forgetPwdCodeTime = System.currentTimeMillis()
                        target.countdown = 60
                        target.countdownHandler.sendEmptyMessage(0)
                        target.findViewById<EditText>(R.id.et_forget_code).setText("")
                    }
                }
                3 -> {
                    // Toggling swaps visibility and labels and recomputes the submit state; field
                    // contents and the running countdown are kept.
                    target.usePhone = !target.usePhone
                    if (target.usePhone){
                        target.findViewById<Group>(R.id.group_email).visibility = View.GONE
                        target.findViewById<Group>(R.id.group_forget_phone).visibility = View.VISIBLE
                        target.findViewById<TextView>(R.id.tv_forget_reset_way).text = target.getString(R.string.forget_pwd_use_email)
                        target.findViewById<TextView>(R.id.tv_forget_hint2).text = target.getString(R.string.forget_pwd_hint)
                        // Switching back to phone mode resets the label to "+86" and validation
                        // to the mainland rules.
                        target.findViewById<TextView>(R.id.tv_forget_pwd_trance).text = "+86"
                        target.isOverseas = false
                        // The dropdown arrow is restored here because email mode removes it below.
                        val img: Drawable = target.resources.getDrawable(R.mipmap.ic_drop_down)
                        target.findViewById<TextView>(R.id.tv_forget_pwd_trance).setCompoundDrawablesWithIntrinsicBounds(null, null, img, null)

                    }
                    else{
                        target.findViewById<Group>(R.id.group_email).visibility = View.VISIBLE
                        target.findViewById<Group>(R.id.group_forget_phone).visibility = View.GONE
                        target.findViewById<TextView>(R.id.tv_forget_reset_way).text = target.getString(R.string.forget_pwd_use_phone)
                        target.findViewById<TextView>(R.id.tv_forget_hint2).text = target.getString(R.string.forget_pwd_email_hint)
                        target.findViewById<TextView>(R.id.tv_forget_pwd_trance).text = target.getString(R.string.forget_pwd_email)
                        target.findViewById<TextView>(R.id.tv_forget_pwd_trance).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }
                    // The required field changes with the mode, so the button state is recomputed.
                    updateSubmitButton(target)
                }
                4 -> {
                    if (target.canPerformAction()) {
                        // hide the soft keyboard before submitting
                        val decorView = target.window.peekDecorView()
                        if (decorView != null && decorView.windowToken != null) {
                            val inputManager = target.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(decorView.windowToken, 0)
                        }
                        val phone  = target.findViewById<EditText>(R.id.et_forget_phone).text.toString()
                        val email = target.findViewById<EditText>(R.id.et_forget_email).text.toString()
                        val code = target.findViewById<EditText>(R.id.et_forget_code).text.toString()
                        // The identifier sent depends on the mode, and the final flag is true only
                        // in email mode.
                        target.signInViewModel.checkResetPwdCode(if (!target.usePhone) email else phone,code, !target.usePhone)
                    }
                }
            }
        }
    }

    private object TrimFilter : InputFilter {
        override fun filter(charSequence: CharSequence, start: Int, end: Int,
                            spanned: Spanned, dstart: Int, dend: Int): CharSequence {
            // trim whitespace around input string
            val origin = charSequence.toString()
            return origin.trim()
        }
    }

    /**
     * Constructed together with the activity, so it uses the looper of the thread that creates the
     * activity, which is the main thread.
     */
    @SuppressLint("HandlerLeak")
    private val countdownHandler = CountdownHandler(this)
    /**
     * Each message is one tick. It lowers countdown and clamps it at 0. At 0 it restores both
     * labels and enables the buttons and schedules nothing. Otherwise it shows "Ns" on both, keeps
     * them disabled and schedules the next tick one second later. Starting from 60, the ticks show
     * 59s down to 1s, and the tick that reaches 0 ends the chain.
     */
    private class CountdownHandler(private val activity: ForgetPwdActivity): Handler() {
        override fun handleMessage(msg: Message) {
            activity.countdown--
            if (activity.countdown < 0) {
                activity.countdown = 0
            }
            if (activity.countdown == 0) {
                activity.findViewById<TextView>(R.id.tv_forget_get_code)?.text = activity.getString(R.string.login_get_code)
                activity.findViewById<TextView>(R.id.tv_forget_send_email)?.text = activity.getString(R.string.send_email)
                activity.findViewById<TextView>(R.id.tv_forget_get_code)?.isEnabled = true
                activity.findViewById<TextView>(R.id.tv_forget_send_email)?.isEnabled = true
            } else {
                activity.findViewById<TextView>(R.id.tv_forget_send_email)?.text = "${activity.countdown}s"
                activity.findViewById<TextView>(R.id.tv_forget_get_code)?.text = "${activity.countdown}s"
                activity.findViewById<TextView>(R.id.tv_forget_get_code)?.isEnabled = false
                activity.findViewById<TextView>(R.id.tv_forget_send_email)?.isEnabled = false
                this.sendEmptyMessageDelayed(0, 1000)
            }
        }
    }

    companion object{
        const val DEFAULT_CODE = 0
        /**
         * Submit is enabled when the identifier for the current mode is valid and the code is
         * non-empty; the code's content is not otherwise checked. Phone validity is computed in
         * both modes but used only in phone mode. For example, in email mode a valid address with
         * an empty code leaves the button disabled.
         */
        fun updateSubmitButton(activity: ForgetPwdActivity) {
            val phone = activity.findViewById<EditText>(R.id.et_forget_phone).text.toString()
            val email = activity.findViewById<EditText>(R.id.et_forget_email).text.toString()
            val code = activity.findViewById<EditText>(R.id.et_forget_code).text.toString()
            val isValidPhone = if (activity.isOverseas) PercentParser.isValidOverseasPhone(phone) else PercentParser.isValidMainlandPhone(phone)
            if (activity.usePhone){
                activity.findViewById<Button>(R.id.btn_forget_submit).isEnabled = isValidPhone && code.isNotEmpty()
            }
            else{
                val isValidEmail = PercentParser.isValidEmail(email)
                activity.findViewById<Button>(R.id.btn_forget_submit).isEnabled = isValidEmail && code.isNotEmpty()
            }
        }
    }
}
