package cn.taldetix.pegasusinvest.ui.user

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import cn.taldetix.pegasusinvest.utils.UpgradeDownloadingHandler
import app.common.AppHelper
import app.common.PreferencesUtils
import app.common.ResourceUtils
import app.network.api.RetrofitClient
import app.ui.callbacks.widgets.DialogBuilder
import app.ui.user.listeners.LanguageDialogClickListener
import app.ui.user.listeners.ThemeDialogClickListener
import app.ui.user.listeners.UpgradeDialogClickListener
import com.lighthorse.tmzt.BuildConfig
import com.lighthorse.tmzt.R

class UserFragment : BaseFragment(), View.OnClickListener {

    private var guidelineBottom: Int = 0

    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))).get(UserViewModel::class.java)
    }

    var upgradeHandler: UpgradeDownloadingHandler? = null

    override fun getLayoutId(): Int = R.layout.fragment_user

    override fun initViews(view: View?) {
        val gl = requireView().findViewById<Guideline>(R.id.gl_user)
        // This is read during initViews, possibly before layout, so it can be 0. That makes
        // guidelineUpdater's first comparison differ from the real bottom.
        guidelineBottom = gl.bottom
        requireView().findViewById<ConstraintLayout>(R.id.ll_user_panel)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_user_contact_us)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_user_notification)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_user_theme_setting)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_user_language_setting)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_user_version)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.cl_user_privacy)
            .setOnClickListener(this)
        // Only the stored value 3 shows the light label. Any other value, including one outside
        // the known set, shows dark.
        requireView().findViewById<TextView>(R.id.tv_user_theme_hint).text =
            if (PreferencesUtils.getInt(
                    requireContext(),
                    "theme_data",
                    "theme_config",
                    3
                ) != 3
            ) {
                getString(R.string.theme_dark)
            } else {
                getString(R.string.theme_light)
            }

        // The fallback 7 differs from the default 5, so a failed read shows the zh_rtw label, as
        // any non-5 value does.
        val languageConfig = try {
            PreferencesUtils.getInt(requireContext(), "theme_data", "language_config", 5)
        } catch (e: Exception) {
            7
        }
        requireView().findViewById<TextView>(R.id.tv_user_language_hint).text =
            if (languageConfig != 5) {
                getString(R.string.language_zh_rtw)
            } else {
                getString(R.string.language_zh)
            }
        requireView().findViewById<TextView>(R.id.tv_user_app_version).text = "v" + BuildConfig.VERSION_NAME

        requireView().findViewById<TextView>(R.id.tv_user_app_version).apply {
            setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                }

            })
        }
    }

    override fun onFirstVisible() {

    }

    // Shifts the guideline by the offset kept in AppHelper once the layout has settled
    private val guidelineUpdater: Runnable = Runnable {
        // The guideline bottom is compared with the value last recorded. Its begin is reset only
        // after the layout has moved it and once titleBarHeight is known.
        val gl = view?.findViewById<Guideline>(R.id.gl_user)
        val curBottom = gl?.bottom ?: 0
        if (AppHelper.titleBarHeight != 0 && guidelineBottom != curBottom) {
            val gl2 = view?.findViewById<Guideline>(R.id.gl_user)
            gl2?.apply {
                // The guideline begin is 180dp minus the title bar height. For example, at density
                // 3 with titleBarHeight 72 that is 540 - 72 = 468px.
                setGuidelineBegin((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, requireContext().resources.displayMetrics) + 0.5).toInt() - AppHelper.titleBarHeight)
            }
            // The new bottom is recorded 100ms later, after the layout pass. Later runs then skip
            // the reset unless the guideline moves again.
            postDelayed(Runnable {
                val gl3 = view?.findViewById<Guideline>(R.id.gl_user)
                guidelineBottom = gl3?.bottom ?: 0
            }, 100)
        }
    }

    override fun onClick(v: View) {
        if (!canPerformAction()) {
            return
        }
        when (v.id) {
            R.id.cl_user_language_setting -> {
                val ctx = requireContext()
                val options = resources.getStringArray(R.array.language_type)
                val rg = RadioGroup(ctx)
                rg.orientation = LinearLayout.VERTICAL;
                // Adding 0.5 before toInt rounds to the nearest pixel. For example, 7dp at density
                // 2.75 is 19.25px, then 19.75, then 19.
                val margin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, requireContext().resources.displayMetrics) + 0.5).toInt()
                val languageConfig = try {
                    PreferencesUtils.getInt(requireContext(), "theme_data", "language_config", 5)
                } catch (e: Exception) {
                    7
                }
                options?.forEachIndexed { idx, item ->
                    run {
                        val radioButton = LayoutInflater.from(ctx).inflate(R.layout.dialog_select_radio, null) as RadioButton
                        radioButton.text = item

                        // The layout marks option 0 for the value 5 and option 1 for anything
                        // else. This assumes language_type lists options in that order.
                        if (languageConfig != 5) {
                            radioButton.isChecked = idx == 1
                        } else {
                            radioButton.isChecked = idx == 0
                        }

                        // IDs start at 1000, so the first option is 1000 and the second 1001. The
                        // RadioGroup goes to LanguageDialogClickListener, so these IDs must stay
                        // in step with how that listener reads the checked button.
                        radioButton.id = idx + 1000

                        val height =
                            (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, ctx.resources.displayMetrics) + 0.5).toInt()
                        radioButton.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
                            this.topMargin = margin
                            this.bottomMargin = margin
                        }

                        rg.addView(radioButton)
                    }
                }

                val languageDialogBuilder = DialogBuilder(ctx).apply {
                    setTitle(R.string.set_language_title)
                    setCustomView(rg)
                    cancelTextColor = ResourceUtils.getThemeColor(ctx, R.attr.dialog_cancel)
                    confirmTextColor = ResourceUtils.getThemeColor(ctx, R.attr.dialog_confirm)
                    gravity = Gravity.CENTER
                    setConfirmText(R.string.btn_confirm)
                    setCancelText(R.string.btn_cancel)
                    autoDismiss = true
                    clickListener = LanguageDialogClickListener(rg, languageConfig, ctx)
                }
                languageDialogBuilder.show()
            }
            R.id.cl_user_theme_setting -> {
                val ctx = requireContext()
                val strArray = resources.getStringArray(R.array.theme_type)
                val rg = RadioGroup(ctx)
                rg.orientation = LinearLayout.VERTICAL;
                val margin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, ctx.resources.displayMetrics) + 0.5).toInt()
                val themeConfig = PreferencesUtils.getInt(ctx, "theme_data", "theme_config", 3)
                strArray?.forEachIndexed { idx, item ->
                    run {
                        val radioButton = LayoutInflater.from(ctx).inflate(R.layout.dialog_select_radio, null) as RadioButton
                        radioButton.text = item
                        // Option 0 is checked only for the stored value 3, and option 1 for
                        // everything else. This mirrors the label logic in initViews.
                        if (themeConfig != 3) {
                            radioButton.isChecked = idx == 1
                        } else {
                            radioButton.isChecked = idx == 0
                        }
                        // Theme IDs start at 2000, apart from the language IDs at 1000.
                        // ThemeDialogClickListener receives this group.
                        radioButton.id = idx + 2000

                        val height =
                            (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, ctx.resources.displayMetrics) + 0.5).toInt()
                        radioButton.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
                            this.topMargin = margin
                            this.bottomMargin = margin
                        }

                        rg.addView(radioButton)
                    }
                }
                val themeDialogBuilder = DialogBuilder(ctx).apply {
                    setTitle(R.string.user_theme_set)
                    setCustomView(rg)
                    cancelTextColor = ResourceUtils.getThemeColor(ctx, R.attr.dialog_cancel)
                    confirmTextColor = ResourceUtils.getThemeColor(ctx, R.attr.dialog_confirm)
                    gravity = Gravity.CENTER
                    setConfirmText(R.string.btn_confirm)
                    setCancelText(R.string.btn_cancel)
                    autoDismiss = true
                    clickListener = ThemeDialogClickListener(rg, themeConfig, ctx)
                }
                themeDialogBuilder.show()
            }
            R.id.cl_user_version -> {
                viewModel.checkVersionUpgrade(true)
            }
            R.id.cl_user_contact_us -> {
                FunctionActivity.launchWithFlag(requireContext(), 4, null)
            }
            R.id.cl_user_privacy -> {
                val args = Bundle().apply {
                    putString("key_from", "dialog")
                    putString("pageTitle", getString(R.string.privacy_dialog_title))
                    putString("key_url", ServerManager.privacyUrl)
                }
                FunctionActivity.launchWithFlag(requireContext(), 18, args)
            }
            R.id.cl_user_notification -> {
                FunctionActivity.launchWithFlag(requireContext(), 11, null)
            }
            R.id.ll_user_panel -> {
                if (!AppHelper.loggedIn) {
                    BaseActivity.start(requireContext(), cls = LoginActivity::class.java)
                } else {
                    // This passes whatever user info is currently cached, which is null if
                    // queryUserInfo has not yet succeeded.
                    FunctionActivity.launchWithTitle(
                        requireContext(),
                        5,
                        dat = viewModel.userInfo.value?.data
                    )
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked. The upgrade runs only if upgradeHandler was
        // assigned before the request.
        if (requestCode == 976) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    upgradeHandler?.start()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // User info and the unread count are fetched again on every resume, so changes made in
        // other screens show up on return.
        viewModel.queryUserInfo()

        viewModel.queryUnReadCount()

        // When titleBarHeight is still 0, the update waits 200ms for it to be filled. If it is
        // still 0 by then, the runnable does nothing.
        if (AppHelper.titleBarHeight == 0) {
            postDelayed(guidelineUpdater, 200)
        } else {
            getHandler().post(guidelineUpdater)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun observeViewModel() {
        viewModel.userInfo.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    it.data?.apply {
                        // The user info is also stored globally in AppHelper, so other screens can
                        // read it without another query.
                        AppHelper.userInfo = this
                        requireView().findViewById<TextView>(R.id.tv_user_name).text = this.nickName
                        requireView().findViewById<TextView>(R.id.tv_user_phone).text = this.mobile
                        // Status 2 shows only the authorized icon with no text. Statuses 1, 3 and
                        // 4 show text only, and any other status shows neither.
                        val authStatus = when (this.cusAuthStatus) {
                            1 -> getString(R.string.profile_auth_status_1)
                            3 -> getString(R.string.profile_auth_status_3)
                            4 -> getString(R.string.profile_auth_status_4)
                            else -> ""
                        }
                        val authIcon = if (this.cusAuthStatus == 2) R.mipmap.ic_user_authorized else 0
                        requireView().findViewById<TextView>(R.id.tv_user_auth_status).text =
                            authStatus
                        requireView().findViewById<TextView>(R.id.tv_user_name)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                authIcon,
                                0
                            )
                    }
                }
                Resource.Status.ERROR -> {
                    showError(it.code, it.message)
                }
                else -> {}
            }
        })

        viewModel.unReadResult.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    it.data?.apply {
                        // Messages and notices share one hint. For example, 0 messages and 2
                        // notices still shows it.
                        val count = this.unReadMsgCount + this.unReadNoticeCount
                        if (count > 0) {
                            requireView().findViewById<TextView>(R.id.tv_user_notification_hint).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_user_notification_hint).visibility =
                                View.GONE
                        }
                    }
                }
                Resource.Status.ERROR -> {
                    // The hint is hidden on error so an unread mark from an earlier success does
                    // not stay on screen.
                    requireView().findViewById<TextView>(R.id.tv_user_notification_hint).visibility =
                        View.GONE
                    showError(it.code, it.message)
                }
                else -> {}
            }
        })

        viewModel.versionResult.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    it.data?.apply {
                        // Every "v" or "V" is removed, wherever it appears in the string. For
                        // example, "V1.4.2" becomes "1.4.2", which matches the dotted form of
                        // VERSION_NAME.
                        var latestVersion = this.version.replace("v", "")
                            .replace("V", "")
                        val version = BuildConfig.VERSION_NAME
                        // True when the server's version is newer than the installed one
                        val hasUpdate = try {
                            val curValues = version.split(".").toTypedArray()
                            val tarValues = latestVersion.split(".").toTypedArray()

                            val curLen = curValues.size
                            val tarLen = tarValues.size

                            if (curLen > tarLen) {
                                AppHelper.compareVersions(curValues, tarValues, tarLen) == 1
                            } else {
                                // Here the server version has at least as many parts, so the
                                // shared prefix of curLen parts is compared first.
                                val result =
                                    AppHelper.compareVersions(curValues, tarValues, curLen)

                                when{
                                    // The prefixes are equal, so the server version is newer only
                                    // if one of its extra parts is above zero. For example, "1.2"
                                    // against "1.2.1" gives true, while "1.2" against "1.2.0"
                                    // gives false.
                                    result == 0 -> {
                                        var idx = curLen
                                        var hasMore = false
                                        while (idx < tarLen) {
                                            // A non-numeric extra part throws here and ends in the
                                            // catch below, giving false.
                                            if (tarValues[idx].toInt() > 0) {
                                                hasMore = true
                                                break
                                            }
                                            idx++
                                        }
                                        hasMore
                                    }
                                    result == 1 -> true
                                    else ->  false
                                }
                            }
                        } catch (e: Exception) {
                            false
                        }

                        if (hasUpdate) {
                            requireView().findViewById<TextView>(R.id.tv_user_version_hint1).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_user_version_hint).text =
                                this.version
                            // A forced update, or a result with code 9898, opens the dialog.
                            // Without either, only the hint row changes.
                            if (this.isForced || it.code == 9898) {
                                showUpgradeDialog(this.updateInfo, this.apkUrl)
                            }
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_user_version_hint1).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.tv_user_version_hint).text =
                                ""
                            // The toast appears only for code 9898, so other successful checks
                            // stay silent when nothing is newer.
                            if (it.code == 9898) {
                                showToast(R.string.update_already_newest)
                            }
                        }
                    }
                }
                else -> {}
            }
        })

        // Runs on every observeViewModel call with false. The version row's click passes true
        // instead.
        viewModel.checkVersionUpgrade(false)

    }

    private fun showUpgradeDialog(updateInfo: String?, apkUrl: String) {
        val upgradeDialogBuilder = DialogBuilder(requireContext()).apply {
            setTitle(R.string.upgrade_title)
            message = updateInfo
            cancelable = true
            cancelOnTouchOutside = true
            cancelTextColor = ResourceUtils.getThemeColor(this@UserFragment.context, R.attr.dialog_cancel)
            confirmTextColor = ResourceUtils.getThemeColor(this@UserFragment.context, R.attr.dialog_confirm)
            gravity = Gravity.CENTER
            setConfirmText(R.string.upgrade_now)
            setCancelText(R.string.not_upgrade)
            autoDismiss = true
            clickListener = UpgradeDialogClickListener(this@UserFragment, apkUrl, false)
        }
        upgradeDialogBuilder.show()
    }

    companion object {
        const val DEFAULT_CODE = 0
    }

}
