/*
 * Collects a new password twice as the last step of registration and submits it with the
 * registration data passed in the fragment arguments. handleArguments stores that data in
 * registerBean, which the submit click and the success branch of the observer both read. Both
 * fields share one length filter, and two text watchers turn the submit button on and off. A click
 * hides the keyboard, checks the password again, shows a progress dialog and calls submitRegister;
 * the observer of loginResultLive then either broadcasts a move to login and finishes the
 * activity, or dismisses the dialog and shows the error.
 */
package cn.taldetix.pegasusinvest.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.ViewModelProvider

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.BaseFragment

import com.lighthorse.tmzt.R

import kotlinx.android.synthetic.main.fragment_register_set_pwd.*

import app.network.api.RetrofitClient
import app.network.api.CoroutineLauncher
import app.common.AppHelper

class SetPwdFragment: BaseFragment() {
    /**
     * Stays null when the arguments lack "data_object"; a click then passes every check but
     * submits nothing.
     */
    private var registerBean: RegisterBean? = null

    /**
     * Created on first use with a factory over ApiHelperImpl and RetrofitClient.apiService, and
     * scoped to this fragment.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))
        )[SignUpSignInViewModel::class.java]
    }

    // Blocks further input once 16 characters are entered and trims surrounding whitespace
    private class PwdLengthFilter : InputFilter{
        companion object{
            /**
             * The filter keeps no state, so both password fields can use this one instance.
             */
            val INSTANCE = PwdLengthFilter()
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            // An empty result discards the whole insertion once the field already holds 16
            // characters, even when the edit would replace a selection. Otherwise whitespace is
            // trimmed from the inserted text, so a typed space is dropped, and the text is cut to
            // the room left below 16.
            return if (dest.length >= 16) {
                ""
            } else {
                source.toString().trim().take(16 - dest.length)
            }
        }
    }


    override fun handleArguments(args: Bundle?) {
        if (args != null) {
            if (args.containsKey("data_object")) {
                // Read only when the key exists; the stored value must be a RegisterBean for the
                // cast to succeed.
                registerBean = args.getSerializable("data_object") as RegisterBean
            }
        }
    }

    override fun initViews(view: View?) {
        // Both fields get the same array, so both are capped at 16 characters.
        val filters = arrayOf<InputFilter>(PwdLengthFilter.INSTANCE)
        et_set_pwd.filters = filters
        et_confirm_pwd.filters = filters

        et_set_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    val confirmPwdInput = et_confirm_pwd.text.toString()
                    // This watcher checks only that the password has at least 8 characters and the
                    // confirmation is not empty, not that they match: "abcdefgh" with "x" turns
                    // the button on, and the click handler then reports the mismatch.
                    btn_set_pwd_submit.isEnabled = s.length >= 8 && confirmPwdInput.isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        et_confirm_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    val pwdInput = et_set_pwd.text.toString()
                    // This watcher needs at least 8 characters and an exact match. The button
                    // state comes from whichever field changed last.
                    btn_set_pwd_submit.isEnabled =
                        s.length >= 8 && pwdInput == s.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        btn_set_pwd_submit.setOnClickListener {
            // Hide the soft keyboard before submitting
            val currentActivity: Activity = requireActivity()
            // peekDecorView can return null, and the window token is null when the view is not
            // attached, so both are checked before the keyboard is hidden.
            val decorView = currentActivity.window.peekDecorView()
            if (decorView != null && decorView.windowToken != null) {
                val inputMethodManager = currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(decorView.windowToken, 0)
            }
            if (canPerformAction()) {
                val pwd = et_set_pwd.text.toString()
                val confirmPwdView = et_confirm_pwd
                // Checked again because the password watcher can turn the button on while the two
                // fields differ.
                if (confirmPwdView.text.toString() != pwd) {
                    AppHelper.showConfirmDialog(requireContext(), "", getString(R.string.hint_set_pwd_not_match))
                    return@setOnClickListener
                }
                // Any further password rules are in AppHelper.isPasswordValid; nothing is shown
                // here when it fails.
                if (AppHelper.isPasswordValid(requireContext(), pwd)){
                    if (registerBean != null) {
                        // The dialog is shown only for a BaseActivity host, and the ERROR branch
                        // uses the same check to dismiss it.
                        if (requireActivity() is BaseActivity){
                            (requireActivity() as BaseActivity).showProgressDialog(true, null)
                        }
                        // WeChat fields that are missing are sent as empty strings.
                        viewModel.submitRegister(
                            registerBean!!.mobile,
                            registerBean!!.code,
                            AppHelper.getDeviceUuid(requireContext()),
                            pwd,
                            AppHelper.getDeviceInfo(),
                            registerBean!!.wxInfo?.openId ?: "",
                            registerBean!!.wxInfo?.nickName ?: "",
                            registerBean!!.wxInfo?.headImgUrl ?: "")
                    }
                }
            }

        }


    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_register_set_pwd
    }

    override fun initListeners() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun observeViewModel() {
        // Observed with the fragment as the lifecycle owner.
        viewModel.loginResultLive.observe(this) { result ->
            when (result.status) {
                Resource.Status.SUCCESS -> {
                    showToast(R.string.hint_register_success)
                    // The local broadcast carries the registered mobile under "mobile" (null
                    // without registerBean) before the host activity finishes.
                    val intent = Intent("broadcast.goto.login")
                    intent.putExtra("mobile", registerBean?.mobile)
                    AppHelper.sendLocalBroadcast(context, intent)
                    requireActivity().finish()
                }
                // Nothing to do here, since the progress dialog was already shown on click.
                Resource.Status.LOADING -> {

                }
                Resource.Status.ERROR -> {
                    if (requireActivity() is BaseActivity){
                        (requireActivity() as BaseActivity).dismissProgressDialog()
                    }
                    // A null error message is shown as an empty toast text.
                    CoroutineLauncher.PercentParser.showToast(requireContext(), result.message?:"")
                }
            }
        }
    }

}
