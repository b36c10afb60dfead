/*
 * Changes the user's password in one of two modes: by entering the old password, or after a
 * verification code held in a RegisterBean from the arguments. handleArguments reads the mode and
 * bean, initViews adapts the layout, and text watchers enable the submit button once the required
 * fields are filled. A click validates the input and calls the view model. Results come back
 * through two LiveData observers. In code mode this is a chain: checkResetPwdCode, then
 * registerResult success triggers submitResetPwd, and its result on loginResultLive decides where
 * the user goes next.
 */
package cn.taldetix.pegasusinvest.ui.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.util.Status
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import app.common.AppHelper
import app.network.api.RetrofitClient
import app.ext.toastMessage
import com.lighthorse.tmzt.R
import kotlinx.android.synthetic.main.fragment_update_pwd.*

class UpdatePwdFragment : BaseFragment() {

    companion object {
        const val defaultCode = 0
        /**
         * Shared by all three text watchers. It recomputes the button from the current field texts
         * rather than from the edited field alone. In mode 1, new "abc" with an empty confirm
         * gives false. For any flagMode other than 6 or 1, the button's enabled state is left
         * untouched.
         */
        fun updateSubmitState(fragment: UpdatePwdFragment) {
            val oldPwd = fragment.et_update_old_pwd.text.toString()
            val newPwd = fragment.et_update_new_pwd.text.toString()
            val confirmPwd =
                fragment.et_update_pwd_confirm.text.toString()
            when (fragment.flagMode) {
                6 -> {
                    fragment.btn_update_pwd_submit.isEnabled =
                        oldPwd.isNotEmpty() && newPwd.isNotEmpty() && confirmPwd.isNotEmpty()
                }
                1 -> {
                    fragment.btn_update_pwd_submit.isEnabled =
                        newPwd.isNotEmpty() && confirmPwd.isNotEmpty()
                }
            }
        }
    }

    // Stays null unless the arguments carry "data_object". While it is null, a code-mode submit
    // and a registerResult success both do nothing, because both go through registerBean?.let.
    private var registerBean: RegisterBean? = null

    // Visibility flags for the three fields, where false means masked. Each is flipped by its own
    // mask icon listener (actions 1 to 3) and decides both the transformation method and the icon.
    private var oldPwdVisible = false
    private var newPwdVisible = false
    private var confirmPwdVisible = false

    // True only when the bean has a non-blank email. It picks email over mobile as the username
    // and chooses the route taken after a successful reset.
    private var emailMode = false

    // 6: change the password with the old one, 1: set a new password after code verification
    private var flagMode = 6


    override fun getLayoutId(): Int = R.layout.fragment_update_pwd


    // Created on first access, which happens in observeViewModel or on a submit click, and scoped
    // to this fragment through the shared ViewModelFactory.
    private val viewModel: SignUpSignInViewModel by lazy {
        ViewModelProvider(
            this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))
        ).get(SignUpSignInViewModel::class.java)
    }

    override fun onFirstVisible() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // A null bundle keeps the defaults (mode 6, no bean, emailMode false). A missing "flag" key
    // also falls back to 6. emailMode is only recomputed when "data_object" is present. initViews
    // reads flagMode and emailMode, so the values set here decide the layout.
    override fun handleArguments(bundle: Bundle?) {
        bundle?.run {
            flagMode = getInt("flag", 6)
            if (containsKey("data_object")) {
                registerBean = getSerializable("data_object") as RegisterBean
                emailMode = !registerBean?.email.isNullOrBlank()
            }
        }
    }

    override fun observeViewModel() {
        // Receives the result of both updatePwd (mode 6) and submitResetPwd (code mode). LOADING
        // is ignored. ERROR toasts the message, or an empty string when the message is null.
        viewModel.loginResultLive.observe(this, Observer { resource ->
            when (resource.status) {
                Status.LOADING -> {
                }
                Status.ERROR -> {
                    requireContext().toastMessage(resource.message ?: "")
                }
                Status.SUCCESS -> {
                    when (flagMode) {
                        6 -> {
                            // After an old-password change, a dialog confirms success, and
                            // pressing its button finishes the hosting activity.
                            AppHelper.showConfirmDialog(
                                requireContext(),
                                "",
                                getString(R.string.profile_modify_pwd_success),
                                listener = View.OnClickListener {
                                requireActivity().finish()
                            })
                        }
                        1 -> {
                            // With an email account, only the "broadcast.goto.login" local
                            // broadcast is sent.
                            if (emailMode) {
                                AppHelper.sendLocalBroadcastAction(
                                    requireContext(),
                                    "broadcast.goto.login"
                                )
                            } else {
                                // With a phone account, three steps run in order: broadcast login
                                // success, save AppHelper.token as the session code, then start
                                // MainActivity.
                                requireContext().run {
                                    AppHelper.sendLocalBroadcastAction(
                                        this,
                                        "broadcast.LOGIN_SUCCESS"
                                    )
                                    AppHelper.saveSessionCode(
                                        this,
                                        AppHelper.token
                                    )
                                    BaseActivity.start(
                                        this,
                                        cls = MainActivity::class.java
                                    )
                                }
                            }
                        }
                    }
                }
            }
        })

        // Fires after checkResetPwdCode from the submit click. On success, the new password is
        // read from the field again at this moment, not taken from the value that was validated on
        // click.
        viewModel.registerResult.observe(this, Observer { result ->
            when (result.status) {
                Status.LOADING -> {

                }
                Status.SUCCESS -> {
                    registerBean?.let { bean ->
                        val pwd = et_update_new_pwd.text.toString()
                        val username = if (emailMode) bean.email else bean.mobile
                        // Sends the reset with the same username and code used for the check, plus
                        // this device's UUID. Its outcome arrives on loginResultLive.
                        viewModel.submitResetPwd(
                            username,
                            bean.code,
                            pwd,
                            AppHelper.getDeviceUuid(requireContext()),
                            emailMode
                        )
                    }
                }
                Status.ERROR -> {
                    // A failed code check is reported through showError with the server code and
                    // message.
                    showError(result.code, result.message)
                }
            }
        })
    }

    override fun initViews(view: View?) {
        // Only mode 1 alters the layout. It hides group_modify_pwd and sets the button label to
        // "done" for email or "update and log in" for phone. Mode 6 keeps the layout as declared.
        when (flagMode) {
            1 -> {
                group_modify_pwd.visibility = View.GONE
                btn_update_pwd_submit.text =
                    getString(if (emailMode) R.string.update_pwd_done else R.string.update_pwd_and_login)
            }
        }


        // One filter array is shared by the new and confirm fields, so both get the same
        // 16-character limit and trimming. The old password field gets no filter here.
        arrayOf<InputFilter>(PasswordInputFilter).run {
            et_update_new_pwd.filters =
                this
            et_update_pwd_confirm.filters =
                this
        }



        // Each watcher only acts after a change. Until the first edit, the button keeps whatever
        // enabled state the layout gives it.
        et_update_old_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateSubmitState(this@UpdatePwdFragment)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        et_update_new_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateSubmitState(this@UpdatePwdFragment)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        et_update_pwd_confirm.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateSubmitState(this@UpdatePwdFragment)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Each listener keeps a reference to this fragment and reaches its views and state through
        // it.
        btn_update_pwd_submit.setOnClickListener(
            UpdatePwdClickListener(
                0,
                this
            )
        )
        iv_update_old_pwd_mask.setOnClickListener(
            UpdatePwdClickListener(
                1,
                this
            )
        )
        iv_update_new_pwd_mask.setOnClickListener(
            UpdatePwdClickListener(
                2,
                this
            )
        )
        iv_update_pwd_confirm_mask.setOnClickListener(
            UpdatePwdClickListener(
                3,
                this
            )
        )
    }

    object PasswordInputFilter : InputFilter {
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence {
            // Pastes and keystrokes are rejected outright once the field holds 16 characters.
            // Below that, surrounding whitespace is stripped from the inserted text, so typing " a
            // " inserts "a" and a lone space inserts nothing, and a paste is cut to the room left.
            return if (dest.length >= 16) "" else source.toString().trim().take(16 - dest.length);
        }
    }

    // action: 0 submit, 1 old password mask, 2 new password mask, 3 confirm password mask
    class UpdatePwdClickListener(private val action: Int, private val fragment: UpdatePwdFragment) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            when (action) {
                0 -> {
                    fragment.run {
                        // hide the soft keyboard before submitting
                        val activity = requireActivity()
                        // peekDecorView can return null before the window's decor exists. Both it
                        // and its window token are checked before asking the input method manager
                        // to hide the keyboard.
                        val decorView = activity.window.peekDecorView()
                        if (decorView != null && decorView.windowToken != null) {
                            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                .hideSoftInputFromWindow(decorView.windowToken, 0)
                        }
                        // Submission stops here when canPerformAction() is false, with no message shown.
                        if (canPerformAction()) {
                            val oldPwd =
                                et_update_old_pwd.text.toString()
                            val newPwd =
                                et_update_new_pwd.text.toString()
                            val confirmPwd =
                                et_update_pwd_confirm.text.toString()
                            // Compared as exact strings, so "abc123" and "abc124" show the
                            // mismatch dialog and no request is sent.
                            if (confirmPwd != newPwd) {
                                AppHelper.showConfirmDialog(
                                    requireContext(),
                                    "",
                                    getString(R.string.hint_pwd_not_match)
                                )
                            } else {
                                // Only when AppHelper.isPasswordValid returns true does any
                                // request go out. Otherwise the click ends here.
                                if (AppHelper.isPasswordValid(requireContext(), newPwd))
                                    when {
                                        // Every mode other than 6, not just 1, takes the code
                                        // path. It first verifies the code, and the actual reset
                                        // waits for registerResult success.
                                        flagMode != 6 -> {
                                            registerBean?.let { bean ->
                                                val username =
                                                    if (emailMode) bean.email else bean.mobile
                                                viewModel.checkResetPwdCode(
                                                    username,
                                                    bean.code,
                                                    emailMode
                                                )
                                            }
                                        }
                                        else -> {
                                            // The old-password change sends the old and new values
                                            // directly. Its result arrives on loginResultLive.
                                            viewModel.updatePwd(oldPwd, newPwd)
                                        }
                                    }
                            }
                        }
                    }
                }
                1 -> {
                    fragment.run {
                        // Shown text uses HideReturnsTransformationMethod, hidden text uses
                        // PasswordTransformationMethod, and the mask icon is swapped to match.
                        oldPwdVisible = !oldPwdVisible
                        if (oldPwdVisible) {
                            et_update_old_pwd.run {
                                transformationMethod = HideReturnsTransformationMethod.getInstance()
                                iv_update_old_pwd_mask.setImageResource(R.mipmap.ic_pwd_show)
                            }
                        } else {
                            et_update_old_pwd.run {
                                transformationMethod = PasswordTransformationMethod.getInstance()
                                iv_update_old_pwd_mask.setImageResource(R.mipmap.ic_pwd_hide)
                            }
                        }
                        et_update_old_pwd.run {
                            // Puts the cursor back at the end of the text after the transformation
                            // method has been replaced.
                            setSelection(et_update_old_pwd.text.length)
                        }
                    }
                }
                2 -> {
                    fragment.run {
                        // Same toggle as action 1, applied to the new password field and its icon.
                        newPwdVisible = !newPwdVisible
                        if (newPwdVisible) {
                            et_update_new_pwd.run {
                                transformationMethod = HideReturnsTransformationMethod.getInstance()
                                iv_update_new_pwd_mask.setImageResource(R.mipmap.ic_pwd_show)
                            }
                        } else {
                            et_update_new_pwd.run {
                                transformationMethod = PasswordTransformationMethod.getInstance()
                                iv_update_new_pwd_mask.setImageResource(R.mipmap.ic_pwd_hide)
                            }
                        }
                        et_update_new_pwd.run {
                            setSelection(et_update_new_pwd.text.length)
                        }
                    }
                }
                3 -> {
                    fragment.run {
                        // Same toggle as action 1, applied to the confirm field and its icon.
                        confirmPwdVisible = !confirmPwdVisible
                        if (confirmPwdVisible) {
                            et_update_pwd_confirm.run {
                                transformationMethod = HideReturnsTransformationMethod.getInstance()
                                iv_update_pwd_confirm_mask.setImageResource(R.mipmap.ic_pwd_show)
                            }
                        } else {
                            et_update_pwd_confirm.run {
                                transformationMethod = PasswordTransformationMethod.getInstance()
                                iv_update_pwd_confirm_mask.setImageResource(R.mipmap.ic_pwd_hide)
                            }
                        }
                        et_update_pwd_confirm.run {
                            setSelection(et_update_pwd_confirm.text.length)
                        }
                    }
                }
                else -> {
                    // Any action code outside 0 to 3 throws a NullPointerException when the view
                    // is clicked.
                    throw NullPointerException()
                }
            }
        }

    }
}
