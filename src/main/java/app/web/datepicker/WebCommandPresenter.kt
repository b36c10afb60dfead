/*
 * Parses each JSON command from a web page and acts on it. "msg" commands reply through the
 * callback or open native screens, "url" commands open PDFs or pass the link on, and "view"
 * commands drive the host. Cases not handled here go to JsBridgeView.dispatchCommand with type 0
 * for messages, 2 for links, 1 for views and -1 for any other command. The host context is read
 * once at construction and reused for preferences, dialogs and launches. Picking a date runs
 * through DatePickerListener and DateSelectCallback and ends in a local broadcast.
 */
package app.web.datepicker

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
import app.common.AppHelper
import app.common.JsonUtils
import app.common.PreferencesUtils
import app.ui.callbacks.FragmentCallback
import app.web.bridge.JsBridgeView
import app.web.bridge.JsMessageHandler
import cn.taldetix.pegasusinvest.jsbridge.CallBackFunction
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.web.WebActivity
import cn.taldetix.pegasusinvest.ui.web.bean.CommandBean
import cn.taldetix.pegasusinvest.ui.web.bean.JsConfigBean
import cn.taldetix.pegasusinvest.ui.web.bean.JsUserInfoBean
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class WebCommandPresenter(val view: JsBridgeView) : JsMessageHandler {

    /**
     * Read once when the presenter is built; the !! uses below throw if the view returned null.
     */
    var context = view.getHostContext()

    /**
     * True only for a non-empty URL ending in lowercase ".pdf"; ".PDF" or a query string after the
     * extension gives false.
     */
    fun isPdfUrl(url: String?): Boolean {
        return !TextUtils.isEmpty(url) && url!!.endsWith(".pdf")
    }

    /**
     * A null URL does nothing; otherwise title and URL go in a bundle to FunctionActivity with
     * flag 15.
     */
    fun openFile(url: String?, title: String?) {
        url?.let {
            val bundle = Bundle()
            bundle.putString("pageTitle", title)
            bundle.putString("key_url", it)
            FunctionActivity.launchWithFlag(context!!, 15, bundle)
        }
    }

    override fun handleCommand(commandJson: String?, function: CallBackFunction?) {
        val commandBean: CommandBean = JsonUtils.fromJson(commandJson, CommandBean::class.java)
        // 处理H5 获取app交互信息的字段
        if (TextUtils.equals(commandBean.command, "msg")) {
            // The whole "msg" branch needs a non-null callback; without one, even actions that
            // never reply, such as makeACall or showFile, are skipped.
            if (function != null) {
                val content = commandBean.content
                if (TextUtils.equals(content, "getUserConfiguration")) {
                    // Falls back to 2 when the preference is unset and is sent to the page
                    // unchanged.
                    val fontSize = PreferencesUtils.getInt(
                        context!!,
                        "theme_data",
                        "font_size",
                        2
                    )
                    val configBean = JsConfigBean()

                    val theme = PreferencesUtils.getInt(
                        context!!,
                        "theme_data",
                        "theme_config",
                        3
                    )

                    // Only stored value 3 maps to light; any other value is reported as dark.
                    val themeMode = if (theme == 3) {
                        "light"
                    } else { "dark" }

                    // If reading the language preference throws, 7 is used, so the system locale
                    // decides.
                    val language = try {
                        PreferencesUtils.getInt(
                            context!!,
                            "theme_data",
                            "language_config",
                            5
                        )
                    } catch (e: Exception) {
                        7
                    }
                    // 7: follow the system locale
                    val lan = if (7 == language) {
                        // Example: a default locale of zh_TW lowercases to zh_tw, which contains
                        // zh and tw, so lan is 6 and the page gets zh-Hant; zh_CN gives 5 and
                        // zh-Hans.
                        var tag = Locale.getDefault().toString()
                        tag = tag.lowercase(Locale.getDefault())
                        val isTC =
                            tag.contains("zh") && (tag.contains("tw") || tag.contains("hant"))
                        if (isTC) {
                            6
                        } else { 5 }
                    } else { language }
                    // Only 6 yields zh-Hant; every other value yields zh-Hans.
                    val uiLanguage = if (lan == 6) {
                        "zh-Hant"
                    } else { "zh-Hans" }

                    configBean.theme = themeMode
                    configBean.language = uiLanguage
                    configBean.font_size = fontSize
                    configBean.raise = "red"

                    function.onCallBack(JsonUtils.toJson(configBean))
                } else if (TextUtils.equals(content, "makeACall")) {
                    val phone = commandBean.getParamsElement("tel") ?: ""
                    // Requires the host context to be an Activity, or the cast throws; a missing
                    // tel parameter passes an empty string.
                    AppHelper.callPhone(context as Activity, phone)
                } else if (TextUtils.equals(content, "sessionCodeExpire")) {
                } else if (TextUtils.equals(content, "getUserInfo") ||
                    TextUtils.equals(content, "userInfo") ||
                    TextUtils.equals(content, "updateUserInfo")) {
                    // Built from the shared login state; missing user info gives an empty mobile
                    // and nick name, while the token is passed as stored.
                    val userInfo = JsUserInfoBean()
                    userInfo.isLogin = AppHelper.loggedIn
                    val mobile = AppHelper.userInfo?.mobile ?: ""
                    userInfo.mobile = mobile
                    val nickName = AppHelper.userInfo?.nickName ?: ""
                    userInfo.nickName = nickName
                    userInfo.sessionCode = AppHelper.token
                    function.onCallBack(JsonUtils.toJson(userInfo))
                } else if (TextUtils.equals(content, "getRedemptionType") ||
                    TextUtils.equals(content, "backMoneyPark") ||
                    TextUtils.equals(content, "isSign") ||
                    TextUtils.equals(content, "showRarlyWarning")
                ) {
                } else if (TextUtils.equals(content, "returnUpPage")) {
                    view.notifyEvent("returnUpPage", 1)
                } else if (TextUtils.equals(content, "showFile")) {
                    val pdfUrl = commandBean.getParamsElement("href")
                    val pdfTitle = commandBean.getParamsElement("title")
                    openFile(pdfUrl, pdfTitle)
                } else if (TextUtils.equals(content, "openDatepicker")) {
                    val rawDate = commandBean.getParamsElement("date")
                    // The picked date does not come back through function; it flows picker,
                    // DatePickerListener, this callback, then a local broadcast.
                    val callback: FragmentCallback<String> = DateSelectCallback(this)
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    val calendar = Calendar.getInstance()
                    var year = calendar[Calendar.YEAR]
                    var month = calendar[Calendar.MONTH]
                    var day = calendar[Calendar.DAY_OF_MONTH]
                    if (!TextUtils.isEmpty(rawDate)) {
                        // mapNotNull drops parts that are not integers, so a single bad part
                        // leaves fewer than three numbers.
                        val parts = rawDate!!.split("-".toRegex()).mapNotNull { it.toIntOrNull() }
                        // a date that is not three numbers keeps today's date
                        if (parts.size == 3) {
                            year = parts[0]
                            // Calendar months count from 0, so a month part of 3 becomes 2.
                            month = parts[1] - 1
                            day = parts[2]
                        }
                    }
                    val theme = PreferencesUtils.getInt(
                        context!!,
                        "theme_data",
                        "theme_config",
                        3
                    )
                    // Stored theme 4 or above picks the dark dialog, and 3 or below, including the
                    // default, picks light; the config reply instead treats only 3 as light.
                    val themeId = if (theme >= 4) {
                        AlertDialog.THEME_HOLO_DARK
                    } else { AlertDialog.THEME_HOLO_LIGHT }
                    // The listener gets this same calendar and overwrites its date fields before
                    // formatting them as yyyy-MM-dd.
                    val listener = DatePickerListener(calendar, dateFormat, callback)
                    DatePickerDialog(context!!, themeId, listener, year, month, day).show()
                } else if (TextUtils.equals(content, "isTipOut")) {
                    val tips = commandBean.getParamsElement("isTips")
                    var isTip = 0
                    // parseBoolean is true only for "true" in any case, so every other value sends
                    // 0.
                    if (!TextUtils.isEmpty(tips) && java.lang.Boolean.parseBoolean(tips)) {
                        isTip = 1
                    }
                    view.notifyEvent("exit_open_acc_tips", isTip)
                } else if (TextUtils.equals(content, "loadEarnCreditsPage")) {
                    val url = commandBean.getParamsElement("url")
                    val pdfFlag = commandBean.getParamsElement("isPDf")
                    // A missing or empty isPDf flag counts as false.
                    val isPDF = java.lang.Boolean.parseBoolean(
                        if (TextUtils.isEmpty(
                                pdfFlag
                            )
                        ) "false" else pdfFlag
                    )
                    // With the flag set, the URL opens as a file under its title; otherwise only a
                    // URL ending in .pdf opens as a file with an empty title, and anything else
                    // loads in WebActivity with earn_credits as the last argument.
                    if (isPDF) {
                        val title = commandBean.getParamsElement("title")
                        commandBean.getParamsElement("relateId")
                        commandBean.getParamsElement("img")
                        java.lang.Boolean.parseBoolean(commandBean.getParamsElement("isCollection"))
                        openFile(url, title)
                    } else {
                        if (isPdfUrl(url)) {
                            openFile(url, "")
                        } else {
                            WebActivity.launch(context!!, url, "", 0, "earn_credits")
                        }
                    }
                } else {
                    // Unrecognised msg contents reach the host as type 0.
                    view.dispatchCommand(0, commandBean)
                }
            }
        } else if (TextUtils.equals(commandBean.command, "url")) {
            // A null link is treated as empty, so the checks below need no null test.
            val url = commandBean.content ?: ""
            if (url.startsWith("/message-detail.html")) {
            } else if (isPdfUrl(url)) {
                openFile(url, "")
            } else {
                // Links that are not PDFs go to the host as type 2.
                view.dispatchCommand(2, commandBean)
            }
        } else if (TextUtils.equals(commandBean.command, "view")) {
            val content = commandBean.content
            if (TextUtils.equals(content, "openFontConfiguration")) {
                if (context is Activity) {
                    val activity = context as Activity
                    val rootView = activity.window.decorView.rootView
                }
            } else if (TextUtils.equals(content, "loginView")
                || TextUtils.equals(content, "openNewCalendar")
                || TextUtils.equals(content, "openAutomaticRedemption")
                || TextUtils.equals(content, "openManualRedemption")
                || TextUtils.equals(content, "openMoneyPark")
                || TextUtils.equals(content, "openFundPurchase")
                || TextUtils.equals(content, "openBondPurchase")
            ) {
            } else if (TextUtils.equals(content, "closeWeb")) {
                // The host receives the command before WebActivity.close is called.
                view.dispatchCommand(1, commandBean)
                WebActivity.close()
            } else {
                // Other view contents reach the host as type 1.
                view.dispatchCommand(1, commandBean)
            }
        } else {
            // Any command other than msg, url or view reaches the host as type -1.
            view.dispatchCommand(-1, commandBean)
        }
    }
}
