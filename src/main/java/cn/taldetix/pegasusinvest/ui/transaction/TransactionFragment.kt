/*
 * Hosts a two-tab screen in a non-swipeable pager: tab 0 is RealTimeFragment and tab 1 is
 * StockHistoryFragment. Both child fragments are created once as fields, so the instances given to
 * the adapter are the same ones this class later calls. RealTimeFragment reports a picked trade
 * back through FragmentCallback.onResult. onResult hands the trade to the history fragment and
 * jumps the pager to tab 1. Returning to tab 0 hides the soft keyboard.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.callbacks.FragmentCallback
import cn.taldetix.pegasusinvest.data.model.TradeDetail
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import cn.taldetix.pegasusinvest.ui.base.widget.TabPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.lighthorse.tmzt.R

class TransactionFragment : BaseFragment(), FragmentCallback<Any> {

    /**
     * Registered as the listener in initViews; its results arrive in onResult.
     */
    private val realTimeFragment: RealTimeFragment = RealTimeFragment()
    /**
     * Kept as a field so onResult can push a trade into the instance the adapter holds.
     */
    private val stockHistoryFragment: StockHistoryFragment = StockHistoryFragment()

    override fun getLayoutId(): Int {
        return R.layout.fragment_transation
    }

    override fun initViews(view: View?) {
        // Titles are matched to pages by position, so the array order must stay real-time then
        // history; onResult relies on history being index 1.
        val tabs = resources.getStringArray(R.array.transaction_tabs)
        val fragments: MutableList<Fragment> = ArrayList()
        realTimeFragment.listener = this
        fragments.add(realTimeFragment)
        fragments.add(stockHistoryFragment)
        requireView().findViewById<TabLayout>(R.id.tab_transaction).setupWithViewPager(requireView().findViewById(R.id.vp_transaction))
        requireView().findViewById<NoScrollViewPager>(R.id.vp_transaction).adapter =
            TabPagerAdapter(childFragmentManager ,fragments, tabs)
        requireView().findViewById<TabLayout>(R.id.tab_transaction).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Only position 0 does anything. It hides the keyboard left open on the history tab
            // when the user goes back to the real-time tab.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null)
                    if (tab.position == 0) {
                        val activity = requireActivity()
                        val view = activity.window.peekDecorView()
                        // peekDecorView returns null before the window has a decor, and the token
                        // is null while the view is detached; either case skips hiding.
                        if (view != null && view.windowToken != null) {
                            val inputManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                        }
                    }
            }

        })

        // Disables the pull gesture, so this layout never triggers a refresh.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_transaction).isEnabled = false

    }

    override fun onViewDestroyed() {
    }

    override fun initData() {
    }

    override fun observeViewModel() {
    }

    override fun initListeners() {
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResult(value: Any?, code: Int, text: String?) {
        // A null value returns early, and code and text are ignored. A non-null value that is not
        // a TradeDetail throws ClassCastException from this cast.
        val historyTrade: TradeDetail = value as TradeDetail? ?: return
        stockHistoryFragment.applyTradeDetail(historyTrade)
        // Passing false switches to the history tab without the page-scroll animation.
        requireView().findViewById<NoScrollViewPager>(R.id.vp_transaction).setCurrentItem(1, false)
    }
}
