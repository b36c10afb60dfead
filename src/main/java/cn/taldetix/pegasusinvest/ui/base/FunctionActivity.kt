/*
 * Host activity that shows one of many pages, chosen by an integer "flag" extra. `Launcher` builds
 * the extras, and `handleExtras` stores the flag, title and serializable "data_object".
 * `initListeners` then maps the flag to a title and a `BaseFragment`, merges the extras into the
 * fragment's arguments, and adds it to the container unless the fragment manager has already
 * restored one. Activity and permission results are forwarded to that fragment, and a
 * "broadcast.goto.login" broadcast logs the user out and opens `LoginActivity`.
 */
package cn.taldetix.pegasusinvest.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import cn.taldetix.pegasusinvest.ui.investment.AnnouncementFragment
import cn.taldetix.pegasusinvest.ui.investment.StrategyDetailFragment
import cn.taldetix.pegasusinvest.ui.live.LiveListFragment
import cn.taldetix.pegasusinvest.ui.login.LoginActivity
import cn.taldetix.pegasusinvest.ui.login.PrivacyProtocolFragment
import cn.taldetix.pegasusinvest.ui.login.SetPwdFragment
import cn.taldetix.pegasusinvest.ui.login.UpdatePwdFragment
import cn.taldetix.pegasusinvest.ui.pdf.PDFViewFragment
import cn.taldetix.pegasusinvest.ui.robot.MyRobotComposeFragment
import cn.taldetix.pegasusinvest.ui.robot.RobotDetailFragment
import cn.taldetix.pegasusinvest.ui.transaction.StockHistoryFragment
import cn.taldetix.pegasusinvest.ui.user.ContactUsFragment
import cn.taldetix.pegasusinvest.ui.user.MessageCenterFragment
import cn.taldetix.pegasusinvest.ui.user.MessageDetailFragment
import cn.taldetix.pegasusinvest.ui.user.SystemMessageFragment
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment
import cn.taldetix.pegasusinvest.ui.web.WebFragment
import app.common.AppHelper
import com.lighthorse.tmzt.R
import java.io.Serializable

class FunctionActivity : BaseActivity() {
    /**
     * Stays -1 when no flag was passed; no branch matches -1, so no fragment is added.
     */
    var pageFlag = -1
    var pageTitle = ""
    var currentFragment: BaseFragment? = null
    private var extras: Bundle? = null
    private var dataObject: Serializable? = null
    /**
     * Set only for flags 0 and 5. While empty, `getLoadingMessage` falls back to the generic
     * loading string.
     */
    private var customTitle = ""

    override fun getLayoutId() = R.layout.activity_function

    override fun getLoadingMessage(): String? {
        return if (customTitle == "")
            getString(R.string.loading_msg) else customTitle
    }

    /**
     * With null extras, flag, title and data keep their defaults.
     */
    override fun handleExtras(extras: Bundle?) {
        this.extras = extras
        extras?.let {
            this.pageFlag = it.getInt("flag", -1)
            this.pageTitle = it.getString("pageTitle", "")
            this.dataObject = it.getSerializable("data_object")
        }
    }

    override fun initListeners() {
        // Default title. Each matching branch overwrites it, and flags without a branch keep it
        // but get no fragment.
        setTitleRes(R.string.set_pwd_title)
        // For example, flag 9 gives the strategy-detail title and `StrategyDetailFragment`. Flags
        // 1 and 6 both show `UpdatePwdFragment` under different titles.
        currentFragment = when (pageFlag) {
            0 -> {
                customTitle = getString(R.string.hint_auth_submit)
                setTitleRes(R.string.set_pwd_title)
                SetPwdFragment()
            }
            1 -> {
                setTitleRes(R.string.set_pwd_title)
                UpdatePwdFragment()
            }
            2 -> {
                setTitleText(pageTitle)
                RobotDetailFragment()
            }
            3 -> {
                setTitleText(pageTitle)
                MyRobotComposeFragment()
            }
            4 -> {
                setTitleRes(R.string.user_contact_us)
                ContactUsFragment()
            }
            5 -> {
                customTitle = getString(R.string.hint_auth_submit)
                setTitleRes(R.string.profile_page_title)
                UserProfileFragment()
            }
            6 -> {
                setTitleRes(R.string.profile_modify_pwd)
                UpdatePwdFragment()
            }
            9 -> {
                setTitleRes(R.string.strategy_detail_title)
                StrategyDetailFragment()
            }
            10 -> {
                setTitleRes(R.string.stock_history_title)
                StockHistoryFragment()
            }
            11 -> {
                setTitleRes(R.string.message_center_title)
                MessageCenterFragment()
            }
            12 -> {
                setTitleRes(R.string.system_notification_title)
                SystemMessageFragment()
            }
            13 -> {
                setTitleRes(R.string.announcement_report_title)
                AnnouncementFragment()
            }
            14 -> {
                setTitleRes(R.string.message_detail_title)
                MessageDetailFragment()
            }
            15 -> {
                setTitleText(pageTitle)
                // The divider is looked up with a null-safe call, so the code also copes with a
                // layout that lacks it.
                findViewById<View>(R.id.title_divider)?.visibility = View.GONE
                PDFViewFragment()
            }
            16 -> {
                setTitleRes(R.string.live_hint_title)
                LiveListFragment()
            }
            18 -> {
                setTitleText(pageTitle)
                PrivacyProtocolFragment()
            }
            888 -> {
                setTitleRes(R.string.title_robot)
                findViewById<View>(R.id.title_divider)?.visibility = View.GONE
                WebFragment()
            }
            999 -> {
                setTitleText("")
                findViewById<View>(R.id.title_divider)?.visibility = View.GONE
                // Built through `newInstance`, so this fragment may already carry arguments; the
                // merge below keeps them.
                WebFragment.newInstance(
                    "",
                    showBackAction = true,
                    showCloseTitle = true
                )
            }
            else -> null
        }
        // On recreation (e.g. rotation) the fragment manager has already restored the page's
        // fragment, so that one is kept instead of adding a second one over it.
        (supportFragmentManager.findFragmentById(R.id.ll_function_container) as? BaseFragment)?.let {
            currentFragment = it
            return
        }
        // The fragment's own arguments go in first and the activity extras overwrite matching
        // keys. "flag" and "data_object" are added only when still missing, which matters when the
        // activity was started with null extras.
        currentFragment?.let { f ->
            val newExtras = Bundle()
            f.arguments?.let {
                newExtras.putAll(it)
            }
            extras?.let {
                newExtras.putAll(it)
            }
            if (!newExtras.containsKey("flag")) {
                newExtras.putInt("flag", this.pageFlag)
            }
            dataObject?.let { dat ->
                if (!newExtras.containsKey("data_object")) {
                    newExtras.putSerializable("data_object", dat)
                }
            }
            f.arguments = newExtras
            // Allows the commit even after state has been saved; in that case the transaction may
            // not be restored later.
            supportFragmentManager.beginTransaction().add(R.id.ll_function_container, f)
                .commitAllowingStateLoss()
        }
    }

    override fun initViews() {
    }

    companion object Launcher {

        /**
         * When the caller passes a `Bundle`, the flag is written into that same object.
         */
        fun launchWithFlag(context: Context, flag: Int, extras: Bundle?) {
            val bundle = extras ?: Bundle()
            bundle.putInt("flag", flag)
            start(context, false, bundle, FunctionActivity::class.java)
        }

        /**
         * Builds a fresh `Bundle`. "data_object" is left out when `dat` is null, and the title
         * defaults to empty.
         */
        fun launchWithTitle(
            context: Context,
            flag: Int,
            title: String = "",
            dat: Serializable? = null
        ) {
            val extras = Bundle()
            extras.putInt("flag", flag)
            extras.putString("pageTitle", title)
            dat?.let {
                extras.putSerializable("data_object", it)
            }
            start(context, false, extras, FunctionActivity::class.java)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the hosted fragment sees results for requests it started through this
        // activity.
        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        currentFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // `intent!!` throws on a null intent. Only the login action is handled: it resets
        // `loggedIn`, the token and the stored session code, opens `LoginActivity` and finishes
        // this page.
        when (intent!!.action) {
            "broadcast.goto.login" -> {
                AppHelper.loggedIn = false
                AppHelper.token = ""
                AppHelper.saveSessionCode(this, "")
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
    }

    /**
     * The only action this page listens for.
     */
    override fun getActions(): MutableList<String> {
        return mutableListOf("broadcast.goto.login")
    }
}
