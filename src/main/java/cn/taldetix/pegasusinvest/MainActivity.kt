package cn.taldetix.pegasusinvest

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import cn.taldetix.pegasusinvest.ui.investment.InvestmentFragment
import cn.taldetix.pegasusinvest.ui.live.LiveFragment
import cn.taldetix.pegasusinvest.ui.robot.RobotFragment
import cn.taldetix.pegasusinvest.ui.transaction.TransactionFragment
import cn.taldetix.pegasusinvest.ui.user.UnAuthFragment
import cn.taldetix.pegasusinvest.ui.user.UserFragment
import cn.taldetix.pegasusinvest.ui.user.UserViewModel

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lighthorse.tmzt.R

import app.common.AppHelper
import app.common.BackPressGuard
import app.events.LogoutClickListener
import app.events.MainNavigationListener
import app.events.ResetFlagRunnable
import app.network.api.RetrofitClient
import app.ui.callbacks.FragmentCallback

import kotlin.system.exitProcess

class MainActivity : BaseActivity() {
    private val backPressGuard = BackPressGuard(EXIT_DELAY_MILLIS)

    private val fragments: MutableList<Fragment> = mutableListOf()

    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this@MainActivity,
                ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))).get(UserViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun adaptDisplay() {
        super.adaptDisplay()

        // Layout height is only non-zero after layout, hence done in adaptDisplay rather than
        // initViews.
        AppHelper.titleBarHeight = findViewById<View>(R.id.layout_title).height

        val ltRect = Rect(0, 0,
                resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)

        // Screen width minus both dimensions, e.g. 1080 px − 40 − 32 = 1008.
        AppHelper.priceScale = ltRect.width()
                .minus(resources.getDimension(R.dimen.gl_search_begin))
                .minus(resources.getDimension(R.dimen.side_padding_width))
    }

    override fun initViews() {
    }

    override fun initListeners() {
        setBackVisible(false)

        userViewModel.userInfo.observe(this, androidx.lifecycle.Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    // 网络服务正常
                    findViewById<TextView>(R.id.tv_service_invalid).visibility = View.GONE

                    // 根据用户权限设置页签是否可用
                    it.data?.let { userInfo ->
                        fragments.clear()

                        // Only status 2 grants the transaction and investment tabs; any other
                        // value shows placeholders.
                        val hasPrivilege = userInfo.cusAuthStatus == 2
                        AppHelper.flag = hasPrivilege

                        setupPager(hasPrivilege)
                        updateTitleAndPage()
                    }
                }

                Resource.Status.ERROR -> {
                    // A 401 keeps the current tabs and offers logout; any other error rebuilds the
                    // tabs without privilege.
                    if (it.code != 401) {
                        fragments.clear()

                        val hasPrivilege = false
                        AppHelper.flag = hasPrivilege

                        setupPager(hasPrivilege)
                        updateTitleAndPage()
                    } else {
                        AppHelper.showConfirmDialog(this,
                                content = it.message ?: "",
                                listener = LogoutClickListener(this))
                    }
                }

                Resource.Status.LOADING -> {
                }
            }

        })
        // Fetched after the observer is attached; tapping the service-invalid banner retries.
        userViewModel.queryUserInfo()

        findViewById<TextView>(R.id.tv_service_invalid).setOnClickListener {
            userViewModel.queryUserInfo()
        }
    }

    override fun onBackPressed() {
        // A second press within the guard interval exits the app
        if (!backPressGuard.tryAcquire()) {
            finish()
            exitProcess(0)
        } else {
            Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupPager(hasPrivilege: Boolean) {
        val nav = findViewById<BottomNavigationView>(R.id.nav_view)
        fragments.apply {
            add(RobotFragment())
            add(LiveFragment())

            if (hasPrivilege) {
                add(TransactionFragment())
                add(InvestmentFragment())
            } else {
                add(UnAuthFragment().apply {
                    val bundle = Bundle().apply {
                        // Position matches the slot index this placeholder occupies in the pager.
                        putInt("position", 2)
                    }
                    arguments = bundle
                })
                add(UnAuthFragment().apply {
                    val bundle = Bundle().apply {
                        putInt("position", 3)
                    }
                    arguments = bundle
                })
            }

            add(UserFragment())
        }

        findViewById<NoScrollViewPager>(R.id.nsv_main).apply {
            adapter = ViewPagerAdapter(supportFragmentManager, fragments)
            // Five tabs, so a limit of 5 keeps every page alive when switching.
            offscreenPageLimit = 5
        }

        nav.setOnNavigationItemSelectedListener(MainNavigationListener(this))
    }

    private fun updateTitleAndPage() {
        setRightText(getString(R.string.my_robot_combination))

        if (AppHelper.reopenUserTab) {
            setTitle2(getString(R.string.title_user_center))
            findViewById<ImageView>(R.id.iv_user_back).visibility = View.VISIBLE
            findViewById<View>(R.id.title_divider).visibility = View.GONE
            setRightVisible(false)
            setTitleBarTransparent(true)

            findViewById<NoScrollViewPager>(R.id.nsv_main).apply {
                // Index 4 is the UserFragment, the last tab added by setupPager.
                setCurrentItem(4, false)
                postDelayed(ResetFlagRunnable, 1000)
            }
        } else {
            setRightVisible(true)
            setTitle2(getString(R.string.title_robot))
        }
    }

    override fun onReady() {
        start(this, extras = Bundle().apply {
            putInt("flag", 3)
            putString("pageTitle", getString(R.string.my_robot_combination))
        }, cls = FunctionActivity::class.java)
    }

    fun setTitleBarTransparent(isTransparent: Boolean) {
        // Non-transparent color comes from the theme attribute, defaulting to dark gray if unset.
        val titleBgColor = if (isTransparent) Color.TRANSPARENT else obtainStyledAttributes(intArrayOf(R.attr.app_theme)).run {
            val color = getColor(0, Color.DKGRAY)
            recycle()   // 重用obtainStyledAttributes()返回的TypeArray对象。
            return@run color
        }

        findViewById<View>(R.id.layout_title)?.setBackgroundColor(titleBgColor)
    }

    override fun getActions(): List<String> {
        return mutableListOf("broadcast.goto.login", "action.SWITCH_THEME")
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Throws if the intent is null.
        intent!!

        when (intent.action) {
            "broadcast.goto.login" -> {
                finish()
            }

            "action.SWITCH_THEME" -> {
                // Set before recreate() so the rebuilt activity opens on the user tab via
                // updateTitleAndPage.
                AppHelper.reopenUserTab = true
                recreate()
            }
        }
    }

    /**
     * Pager for the five main tabs. Slots 2 and 3 start as UnAuthFragment placeholders without
     * privilege and can be swapped for the real tabs later through onResult (recreateTab).
     */
    class ViewPagerAdapter(fragmentManager: FragmentManager, private var fragmentList: List<Fragment>) :
            FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT),
            FragmentCallback<String> {
        private var transactionTab: Fragment? = null
        private var investmentTab: Fragment? = null

        override fun getCount(): Int {
            return fragmentList.size
        }

        /**
         * Slots 2 and 3 are cached on first request, so later calls return the cached fragment (or
         * its replacement from onResult) rather than the list entry.
         */
        override fun getItem(position: Int): Fragment {
            val cacheFragment = fragmentList[position]
            return when (position) {
                2 -> {
                    if (transactionTab == null) {
                        if (cacheFragment is UnAuthFragment) {
                            // Placeholder tabs get this adapter as their listener so they can ask
                            // for their slot to be replaced.
                            cacheFragment.listener = this
                        }
                        transactionTab = cacheFragment
                    }
                    return transactionTab!!
                }
                3 -> {
                    if (investmentTab == null) {
                        if (cacheFragment is UnAuthFragment) {
                            cacheFragment.listener = this
                        }
                        investmentTab = cacheFragment
                    }
                    return investmentTab!!
                }
                else -> {
                    return cacheFragment
                }
            }
        }

        /**
         * Returning POSITION_NONE for a placeholder once its slot holds the real fragment makes
         * the pager drop it and call getItem again. Everything else stays put.
         */
        override fun getItemPosition(any: Any): Int {
            if ((any is UnAuthFragment && transactionTab is TransactionFragment)
                    || (any is UnAuthFragment && investmentTab is InvestmentFragment)) {
                return POSITION_NONE
            }
            return POSITION_UNCHANGED
        }

        private val manager: FragmentManager = fragmentManager

        /**
         * Removes the current fragment at slot 2 or 3, installs a new real tab, then notifies so
         * getItemPosition evicts the old placeholder. Other positions are ignored; tab must be a
         * String or the cast throws.
         */
        override fun onResult(tab: String?, position: Int, tag: String?) {
            tab as String

            when (position) {
                2 -> {
                    // transactionTab is non-null here only if getItem(2) already ran.
                    manager.beginTransaction().remove(transactionTab!!).commit()
                    transactionTab = TransactionFragment()

                    notifyDataSetChanged()
                }
                3 -> {
                    manager.beginTransaction().remove(investmentTab!!).commit()
                    investmentTab = InvestmentFragment()

                    notifyDataSetChanged()
                }
            }
        }
    }

    companion object {
        const val INITIAL_INDEX = 0

        private const val EXIT_DELAY_MILLIS = 2000L
    }
}
