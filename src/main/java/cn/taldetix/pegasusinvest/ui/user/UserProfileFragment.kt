/*
 * Shows and edits the signed-in user's profile. It fills the profile rows from a UserInfo passed
 * in the arguments or reloaded through UserViewModel, and opens dialogs for changing the password,
 * logging out, binding an email with a resendable code, verifying identity with document uploads,
 * and binding WeChat. Row clicks go through ActionClickListener, which calls back into the
 * fragment and the two top-level functions, while observeViewModel reacts to each request's
 * loading, success or error state. Identity verification runs in order: storage permission check,
 * protocol query, form dialog with uploads kept in UploadAdapter, agreement page opened for result
 * 999, and only then submitAuthorize. WeChat binding sends an auth request through the open SDK
 * and carries on when the "wechat_oauthed" broadcast delivers a code.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.Manifest
import android.app.AlertDialog as SystemAlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.api.CoroutineLauncher
import app.network.api.RetrofitClient
import app.ui.user.listeners.AlphaNumericInputFilter
import app.ui.user.listeners.AuthCancelListener
import app.ui.user.listeners.AvatarSourceDialogClickListener
import app.ui.user.listeners.EmailDialogCancelListener
import app.ui.user.listeners.IdTypeDropdownClickListener
import app.ui.user.listeners.LogoutDialogClickListener
import app.ui.user.listeners.PhotoUploadCallback
import app.ui.user.listeners.RemovePhotoClickListener
import app.ui.user.listeners.SendEmailCodeClickListener
import app.ui.user.listeners.SpaceInputFilter
import app.ui.user.listeners.UpdateEmailDialogClickListener
import app.ui.user.listeners.UploadItemClickListener
import app.ui.user.listeners.UploadPreviewClickListener
import app.ui.user.listeners.WxBindDialogClickListener
import app.ui.callbacks.widgets.DialogBuilder
import app.common.AppHelper
import app.common.AppLogger
import app.common.PermissionChecker
import app.common.ResourceUtils
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.RegisterBean
import cn.taldetix.pegasusinvest.data.model.UploadResponse
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.SpaceItemDecoration
import cn.taldetix.pegasusinvest.ui.web.WebActivity
import cn.taldetix.pegasusinvest.utils.ImageHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.lighthorse.tmzt.R
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.jetbrains.anko.doAsync
import java.util.HashMap

/**
 * 个人中心
 */
class UserProfileFragment : BaseFragment() {

    /**
     * Built on first access and scoped to this fragment through the factory;
     * checkStorageAndQueryProtocol also reaches it through owner.viewModel, so it must stay
     * non-private.
     */
    val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))).get(UserViewModel::class.java)
    }
    /**
     * Set from the "data_object" argument and replaced on every successful user-info query; a null
     * value makes bindUserInfo return early and makes the password, email and identity actions do
     * nothing.
     */
    var userInfo: UserInfo? = null
    /**
     * Replaced each time showChooseUpload opens the source picker; onActivityResult and
     * onRequestPermissionsResult forward to whichever instance is current.
     */
    var imageHelper: ImageHelper? = null
    var uploadAdapter: UploadAdapter? = null
    /**
     * Holds the uploads for the open verification dialog; it is cleared when a new dialog is
     * built, and each successful upload adds one response here.
     */
    val uploadList = mutableListOf<UploadResponse>()
    /**
     * Key 0 holds the entered name and key 1 the ID number; both are written just before the
     * agreement page opens and read back in onActivityResult.
     */
    val authFormValues = mutableMapOf<Int, String>()

    /**
     * The bitmap attached to the next successful upload response, so the adapter can draw a
     * thumbnail without decoding the file again.
     */
    var pendingBitmap: Bitmap? = null
    /**
     * Kept so that a successful submission can close the dialog, and so that a repeat protocol
     * query can dismiss the old dialog before building a new one.
     */
    var authDialog: AlertDialog? = null
    /*证件类型*/
    var authType = 1

    /*是否解绑微信*/
    var isWxUnbound = false

    /*微信授权*/
    var wxApi: IWXAPI? = null

    // 获取验证码计时器
    var countDownTimer: CountDownTimer? = null
    /**
     * Points at the "get code" view of the most recently opened email dialog; startCountdown
     * changes only this view, so reopening the dialog moves the countdown to the new view.
     */
    var getCodeButton: TextView? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_user_profile
    }

    /**
     * The stored value is cast straight to UserInfo, so anything else under "data_object" throws a
     * ClassCastException.
     */
    override fun handleArguments(arguments: Bundle?) {
        if (arguments != null && arguments.containsKey("data_object")) {
            userInfo = arguments.getSerializable("data_object") as UserInfo
        }
    }

    /**
     * Indexes 0 to 4 pick the password, logout, email, identity and WeChat branches in
     * ActionClickListener; the account row gets a listener that does nothing.
     */
    override fun initViews(view: View?) {
        (findViewCached(R.id.tv_up_modify_pwd) as TextView).setOnClickListener(ActionClickListener(0, this))
        (findViewCached(R.id.btn_up_exit) as Button).setOnClickListener(ActionClickListener(1, this))
        (findViewCached(R.id.cl_up_email) as ConstraintLayout).setOnClickListener(ActionClickListener(2, this))
        (findViewCached(R.id.cl_up_identity) as ConstraintLayout).setOnClickListener(ActionClickListener(3, this))
        (findViewCached(R.id.cl_up_third_party) as ConstraintLayout).setOnClickListener(ActionClickListener(4, this))
        (findViewCached(R.id.cl_up_account) as ConstraintLayout).setOnClickListener(NoOpClickListener)
        // Runs after the listeners are attached, so the rows show argument data before any query
        // returns.
        bindUserInfo()
    }

    override fun initListeners() {}

    override fun onViewDestroyed() {
        // Drops cached views so that a later findViewCached lookup reads from the new view
        // hierarchy and not from views of the destroyed one.
        viewCache?.clear()
    }

    /**
     * All observers use the fragment itself as the lifecycle owner, so they stay registered until
     * the fragment is destroyed rather than when its view is.
     */
    override fun observeViewModel() {
        /*用户上传证件*/
        viewModel.uploadResult.observe(this, { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    (requireActivity() as BaseActivity).dismissProgressDialog()
                    // A success with null data still hides the progress dialog but adds nothing to
                    // the list.
                    val uploadResponse = resource.data
                    uploadResponse?.let {
                        // 将上传成功的图片添加到队列
                        it.bitmap = pendingBitmap
                        uploadList.add(it)
                        // 刷新显示
                        uploadAdapter?.items = uploadList
                        uploadAdapter?.notifyDataSetChanged()
                    }
                }
                Resource.Status.ERROR -> {
                    (requireActivity() as BaseActivity).dismissProgressDialog()
                    // Error code and message go to the base class handler; the progress dialog is
                    // hidden first so it does not stay over the error.
                    showError(resource.code, resource.message)
                }
                Resource.Status.LOADING -> {
                    (requireActivity() as BaseActivity).showProgressDialog(false,
                            getString(R.string.hint_upload_pic)
                    )
                }
            }
        })

        /*提交认证信息*/
        viewModel.resultData.observe(this, { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    (requireActivity() as BaseActivity).dismissProgressDialog()
                    val resultBean = resource.data
                    // Only the result codes listed below have an effect; any other code, or null
                    // data, leaves just the progress dialog hidden.
                    val code = resultBean?.code
                    when {
                        // 1313 and 1212 are handled the same way: close the verification dialog
                        // and reload user info, which then redraws the status row through
                        // bindUserInfo.
                        code != null && code == 1313 -> {
                            showToast(R.string.hint_submit_success)
                            (requireActivity() as BaseActivity).dismissProgressDialog()
                            authDialog?.dismiss()
                            // 刷新用户信息
                            viewModel.queryUserInfo()
                        }
                        code != null && code == 1212 -> {
                            showToast(R.string.hint_submit_success)
                            (requireActivity() as BaseActivity).dismissProgressDialog()
                            authDialog?.dismiss()
                            // 刷新用户信息
                            viewModel.queryUserInfo()
                        }
                        code != null && code == 1414 -> {
                            // Saving the send time lets the email dialog resume the countdown when
                            // it is reopened: action 2 works out the seconds left from this
                            // timestamp.
                            AppHelper.emailCodeTime = System.currentTimeMillis()
                            showToast(R.string.hint_code_send_to_email)
                            startCountdown(60)
                        }
                    }
                }
                Resource.Status.ERROR -> {
                    (requireActivity() as BaseActivity).dismissProgressDialog()
                    showError(resource.code, resource.message)
                }
                Resource.Status.LOADING -> {
                    (requireActivity() as BaseActivity).showProgressDialog(false, null)
                }
            }
        })

        /*用户信息*/
        viewModel.userInfo.observe(this, { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    // Only a success with non-null data replaces userInfo; loading and error
                    // states leave the shown data alone.
                    resource.data?.let {
                        userInfo = it
                        bindUserInfo()
                    }
                }
                else -> {}
            }
        })

        /*查询认证协议后弹出认证窗口*/
        viewModel.protocolResult.observe(this, { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    // Resetting the upload list, the form values and the type to 1 makes each
                    // protocol success start a new, empty verification form.
                    uploadList.clear()
                    authFormValues.clear()
                    authDialog?.dismiss()
                    authType = 1
                    val context = requireContext()
                    val rootView =
                        LayoutInflater.from(requireContext()).inflate(R.layout.layout_user_authorize, null)
                    val screenWidth = ResourceUtils.getScreenRect(requireContext()).width()
                    val margin = ResourceUtils.dpToPx(requireContext(), 28f)

                    val uploadFileRv = rootView.findViewById<RecyclerView>(R.id.rv_ua_file)
                    val cancelBtn = rootView.findViewById<TextView>(R.id.btn_ua_cancel)
                    val confirmBtn = rootView.findViewById<TextView>(R.id.btn_ua_confirm)
                    val chooseCertTv = rootView.findViewById<TextView>(R.id.tv_ua_id_type)
                    val idNoEdt = rootView.findViewById<EditText>(R.id.et_ua_id_no)
                    val userNameEdt = rootView.findViewById<EditText>(R.id.et_ua_name)
                    val readAndAgreeCb = rootView.findViewById<CheckBox>(R.id.cb_ua_agreement)
                    val privacyProtocolTv = rootView.findViewById<TextView>(R.id.tv_ua_privacy)
                    val riskProtocolTv = rootView.findViewById<TextView>(R.id.tv_ua_risk)
                    var certTypes =
                        mutableListOf(getString(R.string.profile_id_type_1), getString(R.string.profile_id_type_2),
                                getString(R.string.profile_id_type_3),
                        )
                    // 切换证件类型
                    chooseCertTv.setOnClickListener(IdTypeDropdownClickListener(this, certTypes, chooseCertTv, idNoEdt))
                    // The name field uses SpaceInputFilter; the ID field is capped at 18
                    // characters, the length of an 18-digit mainland ID, and then passed through
                    // AlphaNumericInputFilter.
                    userNameEdt.filters = arrayOf<InputFilter>(SpaceInputFilter)
                    val inputFilter = AlphaNumericInputFilter(this)
                    idNoEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(18), inputFilter)
                    cancelBtn.setOnClickListener(NoOpClickListener)
                    confirmBtn.setOnClickListener(NoOpClickListener)
                    // Uploads scroll horizontally with 5 dp of space on each side of every tile.
                    uploadFileRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    val dp5 = ResourceUtils.dpToPx(requireContext(), 5f)
                    uploadFileRv.addItemDecoration(
                        SpaceItemDecoration(
                            left = dp5, right = dp5
                        )
                    )
                    // The adapter starts with its own empty list; thumbnail taps and the add tile
                    // report to PhotoUploadCallback through thumbnailListener.
                    uploadAdapter = UploadAdapter(requireContext(), mutableListOf()).also { adapter ->
                        adapter.thumbnailListener = PhotoUploadCallback(this)
                        uploadFileRv.adapter = adapter
                    }

                    // The confirm lambda checks the fields in order (name, ID number, format for
                    // the chosen type, uploads, agreement box) and shows a toast for the first one
                    // that fails.
                    authDialog =
                        AppHelper.showCustomDialog(
                            requireContext(),
                            rootView,
                            getString(R.string.btn_confirm),
                            AuthCancelListener(this)
                        ) {
                            if (!canPerformAction()) {
                                return@showCustomDialog false
                            }
                            // Names must have 1 to 30 characters; for example, a 31-character name
                            // is rejected with the too-long toast.
                            if (userNameEdt.text.isEmpty()) {
                                CoroutineLauncher.showToast(context, R.string.profile_ua_username_hint)
                                return@showCustomDialog false
                            } else if (userNameEdt.text.length > 30) {
                                CoroutineLauncher.showToast(context, R.string.profile_ua_name_too_long_hint)
                                return@showCustomDialog false
                            }
                            if (idNoEdt.text.isEmpty()) {
                                CoroutineLauncher.showToast(context, R.string.profile_id_no_hint)
                                return@showCustomDialog false
                            }
                            // 大陆身份证
                            if (authType == 1) {
                                // Accepts 15 digits, 18 digits, or 17 digits followed by X or x;
                                // for example "12345678901234567X" passes and "1234567890123456"
                                // (16 digits) fails.
                                val regex = "(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)"
                                val pattern = Regex(regex)
                                if (!pattern.matches(idNoEdt.text.toString())) {
                                    CoroutineLauncher.showToast(context,
                                        R.string.profile_mainland_id_illegal_hint)
                                    return@showCustomDialog false
                                }
                            }
                            if (authType == 2) {
                                // Every string matching regex1 also matches regex2, so in effect 5
                                // to 17 letters or digits pass: "AB12345" passes and "AB1" fails.
                                val regex1 = "^[a-zA-Z]{5,17}$"
                                val regex2 = "^[a-zA-Z0-9]{5,17}$"
                                if (!Regex(regex1).matches(idNoEdt.text.toString()) &&
                                    !Regex(regex2).matches(idNoEdt.text.toString())
                                ) {
                                    CoroutineLauncher.showToast(context,
                                        R.string.profile_mainland_id_illegal_hint)
                                    return@showCustomDialog false
                                }
                            }
                            if (authType == 3) {
                                // Any non-empty run of letters and digits passes; the 18-character
                                // length filter still caps it.
                                val regex = "^[A-Za-z0-9]+$"
                                val pattern = Regex(regex)
                                val idNo = idNoEdt.text.toString()
                                if (!pattern.matches(idNo)) {
                                    CoroutineLauncher.showToast(context,
                                        R.string.profile_mainland_id_illegal_hint)
                                    return@showCustomDialog false
                                }
                            }
                            // At least one uploaded file is needed; the add tile in the adapter is
                            // not part of items, so it does not count.
                            val uploadResponses = uploadAdapter?.items
                            if (uploadResponses.isNullOrEmpty()) {
                                CoroutineLauncher.showToast(context, R.string.profile_auth_file_hint)
                                return@showCustomDialog false
                            }
                            // With the box ticked, the agreement page opens for request 999 and
                            // the name and ID number are saved; submitting waits until that page
                            // returns a full-read flag.
                            if (readAndAgreeCb.isChecked) {
                                // 查看原文，阅读完协议后在 onActivityResult 中提交认证
                                val intent = Intent(context, WebActivity::class.java).apply {
                                    putExtra("url", ServerManager.authProtocolUrl
                                    )
                                    putExtra("key_from", "from_register")
                                }
                                startActivityForResult(intent, 999)
                                authFormValues[0] = userNameEdt.text.toString()
                                authFormValues[1] = idNoEdt.text.toString()
                            } else {
                                CoroutineLauncher.showToast(context, R.string.profile_agreement_uncheck_hint)
                                return@showCustomDialog false
                            }
                            // Every path in this lambda returns false, including the one that
                            // opens the agreement page; the actual submit happens in
                            // onActivityResult.
                            return@showCustomDialog false
                        }

                }
                Resource.Status.ERROR -> {
                    showError(resource.code, resource.message)
                }
                Resource.Status.LOADING -> {}
            }
        })

        /*检查用户是微信已被绑定*/
        viewModel.wxLoginResult.observe(this, {
            // Only the codes 1515, 1616, 2424 and 3535 are handled; any other code is ignored
            // without feedback.
            when (it.code) {
                1515 -> {
                    // The login data is stored in AppHelper before the confirmation dialog opens,
                    // and it is also handed to WxBindDialogClickListener.
                    AppHelper.wxLoginInfo = it.data
                    val dialogBuilder = DialogBuilder(requireContext())
                    dialogBuilder.title = ""
                    dialogBuilder.setMessage(R.string.hint_bind_wx)
                    dialogBuilder.gravity = Gravity.CENTER
                    dialogBuilder.positiveListener = WxBindDialogClickListener(this, it.data)
                    dialogBuilder.show()
                }
                1616 -> {
                    showToast(R.string.hint_get_wx_info_failed)
                }
                2424 -> {
                    showToast(R.string.hint_bind_wx_success)
                    // 刷新个人信息
                    viewModel.queryUserInfo()
                }
                3535 -> {
                    // 错误信息（微信昵称已存在等）
                    val message = it.message
                    // A blank server message falls back to the generic bind-failed text; otherwise
                    // the server text is shown as it is.
                    if (message.isNullOrBlank()) {
                        showToast(R.string.hint_bind_wx_failed)
                    } else {
                        CoroutineLauncher.showToast(requireActivity(), message)
                    }
                }
            }
        })


    }

    /**
     * Shared listener that takes a click and does nothing; it is used for the account row and the
     * buttons inside the verification layout.
     */
    private object NoOpClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * 点击事件集合
     * */
    private class ActionClickListener(
        val index: Int,
        private val owner: UserProfileFragment
    ): View.OnClickListener {

        /**
         * The index set in initViews picks the branch, and each branch first checks
         * owner.canPerformAction before doing anything.
         */
        override fun onClick(v: View?) {
            when (index) {
                0 -> {
                    if (owner.canPerformAction()) {
                        owner.userInfo?.let {
                            // The password screen is opened as function type 6, with the user's
                            // mobile number packed into a RegisterBean.
                            val registerBean = RegisterBean(it.mobile, "999")
                            FunctionActivity.launchWithTitle(owner
                                .requireContext(),
                                6,
                                dat = registerBean
                            )
                        }
                    }
                }
                // 退出登录
                1 -> {
                    if (!owner.canPerformAction()) {
                        return
                    }
                    // The confirm button's colours come from theme attributes, and its click is
                    // handled by LogoutDialogClickListener.
                    val dialogBuilder = DialogBuilder(owner.requireContext())
                    dialogBuilder.title = ""
                    dialogBuilder.setMessage(R.string.logout_tips)
                    dialogBuilder.negativeColor = ResourceUtils.getThemeColor(owner.requireContext(), R.attr.dialog_cancel)
                    dialogBuilder.positiveColor = ResourceUtils.getThemeColor(owner.requireContext(), R.attr.dialog_confirm)
                    dialogBuilder.gravity = Gravity.CENTER
                    dialogBuilder.setPositiveText(R.string.login_exit_confirm)
                    dialogBuilder.setNegativeText(R.string.btn_cancel)
                    dialogBuilder.positiveListener = LogoutDialogClickListener(owner)
                    dialogBuilder.show()
                }
                2 -> {
                    if (!owner.canPerformAction()) {
                        return
                    }
                    // No dialog opens until user info has loaded; the current email, if there is
                    // one, is prefilled.
                    val userInfo = owner.userInfo ?: return
                    val email = userInfo.email
                    val editEmailView =
                        LayoutInflater.from(owner.context).inflate(R.layout.dialog_edit_email, null)
                    val emailEdt = editEmailView.findViewById<EditText>(R.id.et_edit_email)
                    owner.getCodeButton = editEmailView.findViewById<TextView>(R.id.tv_email_get_code)
                    val codeEdt = editEmailView.findViewById<EditText>(R.id.et_edit_e_code)
                    emailEdt.hint = owner.getString(R.string.input_email_hint)
                    emailEdt.setText(email)
                    owner.getCodeButton?.setOnClickListener(
                        SendEmailCodeClickListener(owner, emailEdt)
                    )
                    // 计算计时器状态
                    val interval = 60L
                    // Seconds left = 60 − whole seconds since the last code was sent. Sent 20 s
                    // ago gives 40, so the countdown resumes at 40; sent 70 s ago gives −10, so
                    // any running timer is cancelled and the button stays usable.
                    val remainTime = interval - (System.currentTimeMillis() - AppHelper.emailCodeTime) / 1000
                    // Integer division rounds elapsed time down: 59,900 ms elapsed gives 59 s, so
                    // 1 second is left and the countdown still resumes.
                    if (remainTime in 1 until interval) {
                        owner.startCountdown(remainTime.toInt())
                    } else {
                        owner.countDownTimer?.cancel()
                    }
                    val dialogBuilder = DialogBuilder(owner.requireContext())
                    // A blank email shows the bind title; otherwise the dialog is titled as a
                    // change.
                    dialogBuilder.setTitle(
                        if (email.isNullOrBlank()) {
                            R.string.profile_bind_email
                        } else R.string.profile_email_modify
                    )
                    dialogBuilder.setView(editEmailView)
                    dialogBuilder.negativeColor = ResourceUtils.getThemeColor(owner.context, R.attr.dialog_cancel)
                    dialogBuilder.positiveColor = ResourceUtils.getThemeColor(owner.context, R.attr.dialog_confirm)
                    dialogBuilder.gravity = Gravity.CENTER
                    dialogBuilder.setPositiveText(R.string.btn_ok)
                    dialogBuilder.setNegativeText(R.string.btn_cancel)
                    dialogBuilder.isAutoDismiss = true
                    // The update listener gets both the email and code fields so it can read them
                    // when confirm is pressed.
                    dialogBuilder.positiveListener = UpdateEmailDialogClickListener(owner,
                        emailEdt, codeEdt)
                    dialogBuilder.negativeListener = EmailDialogCancelListener(owner)
                    dialogBuilder.show()
                }
                3 -> {
                    if (!owner.canPerformAction()) {
                        return
                    }
                    val userState = owner.userInfo ?: return

                    // Outside debug mode, verification opens only for statuses 1 and 3, the two
                    // statuses that bindUserInfo shows as text rather than the verified icon; in
                    // debug mode the status is not checked.
                    var canAuthorize = false
                    if (!ServerManager.isDebugOn) {
                        val cusAuthStatus = userState.cusAuthStatus
                        if (cusAuthStatus == 1 || cusAuthStatus == 3) {
                            canAuthorize = true
                        }
                    }
                    if (ServerManager.isDebugOn || canAuthorize) {
                        checkStorageAndQueryProtocol(owner)
                    }
                }
                // 微信授权
                4 -> {
                    if (!owner.canPerformAction()) {
                        return
                    }
                    // Only an account with no bound WeChat nickname starts authorization; once
                    // bound, tapping the row does nothing.
                    if (owner.isWxUnbound) {
                        val activity = owner.requireActivity()
                        val wxAppId = ServerManager.wxAppId
                        // 通过微信登录验证并获取授权凭证（授权码code）
                        owner.wxApi = WXAPIFactory.createWXAPI(activity, wxAppId, true)
                        owner.wxApi?.registerApp(wxAppId)
                        // Without the WeChat app installed, the user only gets a toast; when it is
                        // installed, the auth request is sent on a background thread through a
                        // second API instance for the same app id.
                        if (owner.wxApi?.isWXAppInstalled == true) {
                            owner.doAsync {
                                val req = SendAuth.Req()
                                req.scope = "snsapi_userinfo"
                                req.state = "wechat_sdk_demo_test"
                                WXAPIFactory.createWXAPI(activity, wxAppId).sendReq(req)
                            }
                        } else {
                            owner.showToast(R.string.hint_wx_not_install)
                        }
                    }
                }
            }
        }
    }

    /**
     * Restarts the countdown at remain seconds, cancelling any earlier timer first so two timers
     * never update the same button; the button is disabled and tinted until onFinish re-enables
     * it.
     */
    fun startCountdown(remain: Int) {
        countDownTimer?.cancel()
        // Total time is remain × 1000 ms with a tick every second; for example, remain 40 gives a
        // 40,000 ms timer.
        countDownTimer = object : CountDownTimer(remain.toLong() * 1000, 1000L) {
            override fun onFinish() {
                getCodeButton?.let {
                    it.isEnabled = true
                    it.text = getString(R.string.login_get_code)
                    it.setTextColor(requireContext().resources.getColor(R.color.white))
                    it.backgroundTintList =
                        ColorStateList.valueOf(requireActivity().resources.getColor(R.color.blue_theme))
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // Adds 1 to the rounded-down seconds so the label never shows 0: 39,990 ms left
                // shows as "40 s".
                getCodeButton?.text = "${millisUntilFinished / 1000 + 1L} s"
            }
        }.also { it.start() }
        // Runs after the timer starts; the button can be null if no email dialog has been opened,
        // in which case only the timer runs.
        getCodeButton?.let {
            val color = requireActivity().resources.getColor(R.color.blue_theme)
            it.isEnabled = false
            it.text = "60 s"
            it.setTextColor(color)
            it.backgroundTintList = null
        }
    }


    /**
     * Looks up a view in the fragment's root once and then serves it from the map; with no root
     * view it returns null and caches nothing.
     */
    fun findViewCached(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    /**
     * Created lazily by findViewCached and cleared in onViewDestroyed and onDestroyView.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Lists the two intent actions that onReceived switches on.
     */
    override fun getActions(): List<String> {
        return mutableListOf("wechat_oauthed",
                                "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"
                             )
    }

    /**
     * Expects a non-null intent, because the !! throws on null; actions other than the two listed
     * are ignored.
     */
    override fun onReceived(context: Context?, intent: Intent?) {
        when (intent!!.action) {
            "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP" -> {
                ServerManager.wxAppId.let {
                    // Registers a fresh API instance for the configured app id again when the
                    // WeChat refresh action arrives.
                    val wxApi = WXAPIFactory.createWXAPI(requireActivity(), it, true)
                    wxApi.registerApp(it)
                }
            }
            "wechat_oauthed" -> {
                // The broadcast carries the authorization code under "data"; without it nothing is
                // requested, and with it the result arrives through the wxLoginResult observer.
                val code = intent.getStringExtra("data")
                if (code != null) {
                    AppLogger.debug.e("user_wx_login", "get oauthed")
                    viewModel.getWxLoginInfo(code)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            999 -> {
                // A missing result intent or a missing extra counts as not read, so nothing is
                // submitted.
                val isAllRead = data?.getBooleanExtra("isAllRead", false) ?: false
                if (isAllRead) {
                    if (uploadAdapter != null) {
                        val idName = authFormValues[0] ?: ""
                        val idNo = authFormValues[1] ?: ""

                        // Submits the saved name and ID number, the type as its number in text
                        // ("1", "2" or "3") and the uploaded files shown in the adapter.
                        viewModel.submitAuthorize(idName, authType.toString(), idNo, uploadAdapter!!.items)
                    }
                }
            }
            else -> {
                // Every other request code goes to the current ImageHelper, with an empty Intent
                // standing in for null data.
                imageHelper?.onActivityResult(requestCode, resultCode, data ?: Intent())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
        // A running email-code countdown would touch the detached fragment when it ends.
        countDownTimer?.cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The ImageHelper gets every permission result first, whatever the request code.
        imageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                if (!grantResults.isEmpty()) {
                    val result = grantResults[0]
                }
            }
        }
    }

    /**
     * Does nothing until userInfo is set; it is called on view setup and again after each
     * successful user-info query.
     */
    fun bindUserInfo() {
        val user = userInfo ?: return

        (findViewCached(R.id.tv_up_account) as TextView).text = user.mobile
        (findViewCached(R.id.tv_up_user_name) as TextView).text = user.nickName
        // A blank email leaves the row's text unchanged, so the text from the layout stays.
        if (!user.email.isNullOrBlank()) {
            (findViewCached(R.id.tv_up_email) as TextView).text = user.email
        }

        /*微信信息*/
        if (!TextUtils.isEmpty(user.thirdPartyNickName)) {
            (findViewCached(R.id.tv_up_third_party) as TextView).text = user.thirdPartyNickName
            (findViewCached(R.id.tv_up_third_party) as TextView)
                .setTextColor(ResourceUtils.getThemeColor(requireContext(), R.attr.get_code_text))
            // 微信头像
            val options =
                RequestOptions.circleCropTransform().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.mipmap.ic_wechat_login)
                    .error(R.mipmap.ic_wechat_login)
            // The avatar is circle-cropped and loaded with memory and disk caching turned off, so
            // a changed WeChat avatar shows on the next bind; the WeChat icon is used while
            // loading and on error.
            val avatarUrl =
                user.headImgUrl
            Glide.with(requireContext())
                .load(avatarUrl)
                .apply(options)
                .into(findViewCached(R.id.iv_up_wx_img) as ImageView)
            // This flag decides whether the WeChat row starts authorization: a non-empty nickname
            // means already bound.
            isWxUnbound = false
        } else {
            isWxUnbound = true
            (findViewCached(R.id.tv_up_third_party) as TextView).text = getString(R.string.profile_third_party_unbind)
            (findViewCached(R.id.tv_up_third_party) as TextView)
                .setTextColor(ResourceUtils.getThemeColor(requireContext(), R.attr.list_sub_text))
        }

        /*认证状态*/
        when(user.cusAuthStatus) {
            // Statuses 1, 3 and 4 show text, status 2 swaps the text for the verified icon, and
            // any other value leaves the row as it is.
            1 -> (findViewCached(R.id.tv_up_user_auth_status) as TextView).text =
                getString(R.string.profile_auth_status_1)
            2 -> {
                (findViewCached(R.id.tv_up_user_auth_status) as TextView).text = ""
                (findViewCached(R.id.tv_up_user_auth_status) as TextView)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_user_authorized, 0)
            }
            3 -> (findViewCached(R.id.tv_up_user_auth_status) as TextView).text =
                getString(R.string.profile_auth_status_3)
            4 -> (findViewCached(R.id.tv_up_user_auth_status) as TextView).text =
                getString(R.string.profile_auth_status_4)
        }
    }

    /**
     * Shows uploaded files as thumbnails followed by one add tile, as long as there are fewer than
     * 9999 items.
     */
    class UploadAdapter(var context: Context, var items: MutableList<UploadResponse>):
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val thumbnailView: ImageView = itemView.findViewById(R.id.iv_uf_img)
            val chooseView: ImageView = itemView.findViewById(R.id.iv_uf_choose_file)
            val deleteView: ImageView = itemView.findViewById(R.id.iv_uf_delete_file)
        }

        /**
         * Set to PhotoUploadCallback when the verification dialog is built; the click listeners
         * for the add tile and the thumbnails report to it.
         */
        var thumbnailListener: OnUploadActionListener? = null

        /**
         * Adds one slot for the add tile: 2 uploads give a count of 3; at 9999 or more items the
         * count is just items.size.
         */
        override fun getItemCount(): Int {
            return if (items.size < 9999) items.size + 1 else items.size
        }

        /**
         * Type 1 is an uploaded file and type 0 the trailing add tile; with 2 items, positions 0
         * and 1 are type 1 and position 2 is type 0.
         */
        override fun getItemViewType(position: Int): Int {
            return if (items.size in 0 until 9999) {
                if (position < items.size) {
                    1
                } else {
                    0
                }
            } else {
                1
            }
        }

        /**
         * Both view types use the same item layout, and onBindViewHolder shows or hides its choose
         * and delete icons.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val thumbnailView = LayoutInflater.from(context).inflate(R.layout.item_upload_file, parent, false)
            return ViewHolder(thumbnailView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as ViewHolder
            when(getItemViewType(position)) {
                0 -> {
                    vh.chooseView.visibility = View.VISIBLE
                    vh.deleteView.visibility = View.GONE
                    vh.itemView.setOnClickListener(UploadPreviewClickListener(this, vh))
                }
                1 -> {
                    // Only type 1 positions reach this line, so the position is always inside
                    // items.
                    val image = items[position]
                    vh.chooseView.visibility = View.GONE
                    vh.deleteView.visibility = View.VISIBLE
                    val bitmap = image.bitmap
                    bitmap?.run {
                        vh.thumbnailView.setImageBitmap(this)
                    }
                    // 图片移除
                    vh.deleteView.setOnClickListener(RemovePhotoClickListener(this, position))
                    // The delete and item listeners keep the bound position, so items removed
                    // later can leave older rows holding outdated positions until they are bound
                    // again.
                    vh.itemView.setOnClickListener(UploadItemClickListener(this, vh, position))
                }
            }

        }

        /**
         * onAddClick gets the choose icon of the add tile; onItemClick gets a thumbnail view and
         * its index in items.
         */
        interface OnUploadActionListener {
            fun onAddClick(chooseView: ImageView)
            fun onItemClick(thumbnailView: ImageView, index: Int)
        }

    }

}

/**
 * 检查存储权限，已授权时查询认证协议
 */
fun checkStorageAndQueryProtocol(owner: UserProfileFragment) {
    // The protocol query runs only if write-storage permission is already held; otherwise
    // permission is requested with code 1 and this call ends without querying.
    var granted = true
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    if (!PermissionChecker.hasPermission(owner.requireActivity(), permission)) {
        owner.requestPermissions(arrayOf(permission), 1)
        granted = false
    }
    if (granted) {
        // 加载协议
        owner.viewModel.queryUserProtocol()
    }
}

/**
 * 弹出上传文件来源选择框
 */
fun showChooseUpload(owner: UserProfileFragment) {
    // A new ImageHelper is made on each call and replaces the previous one, so results always go
    // to the helper behind the latest picker.
    owner.imageHelper = ImageHelper(owner.requireActivity(), null, null)
    // Uses the platform AlertDialog with a list from the upload_file array;
    // AvatarSourceDialogClickListener handles the chosen entry.
    val dialogBuilder = SystemAlertDialog.Builder(owner.context).apply {
        setTitle(R.string.dialog_select)
            .setItems(R.array.upload_file, AvatarSourceDialogClickListener(owner))
    }
    dialogBuilder.create().show()
}
