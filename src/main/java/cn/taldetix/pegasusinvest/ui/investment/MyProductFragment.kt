/*
 * Shows the user's products as scrollable tabs, one ProductPageFragment per product, fed by an
 * activity-scoped ProductViewModel. initViews wires the TabLayout, the ViewPager and
 * pull-to-refresh and installs an empty adapter. onResume starts a list query when that adapter
 * has no pages, and the observer rebuilds the pages from each successful result. It also switches
 * between the content group and a no-data text. The same query runs on pull-to-refresh, and the
 * observer clears the refresh spinner on success or error.
 */
package cn.taldetix.pegasusinvest.ui.investment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.network.api.RetrofitClient
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.Status
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import cn.taldetix.pegasusinvest.ui.base.widget.TabPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.lighthorse.tmzt.R

class MyProductFragment : BaseFragment() {

    /**
     * Null until initViews runs; its page count decides whether onResume fetches again and whether
     * an error shows the no-data text.
     */
    private var pagerAdapter: TabPagerAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_transation
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Example: on the first resume the adapter has 0 pages, so the list is fetched; after a
        // result with 3 products, returning here fetches nothing, while a result with 0 products
        // is fetched again on every resume.
        if (pagerAdapter == null || pagerAdapter?.count == 0) {
            productViewModel.queryProductList()
        }
    }

    override fun observeViewModel() {
        // The observer is tied to the view's lifecycle, so a recreated view does not add a second
        // one; the ViewModel is scoped to the activity, so it can still hold a result from an
        // earlier visit.
        productViewModel.productListLiveData.observe(viewLifecycleOwner, { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    // This clears the spinner whether the query came from a swipe or from
                    // onResume.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_transaction).isRefreshing =
                        false

                    val fragments = mutableListOf<Fragment>()
                    val titles = mutableListOf<String>()

                    // A null data list leaves both lists empty, which leads to the no-data branch
                    // below.
                    resource.data?.forEach { investProduct ->
                        titles.add(investProduct.name)

                        val productPageFragment = ProductPageFragment()
                        val bundle = Bundle().apply {
                            // Each page gets its product through its arguments, which the fragment
                            // framework restores when the child fragment manager recreates the
                            // page.
                            putSerializable("data_object", investProduct)
                        }
                        productPageFragment.arguments = bundle

                        fragments.add(productPageFragment)
                    }

                    pagerAdapter?.apply {
                        // Titles are passed in the same order as the fragments, so tab i labels
                        // the page for product i.
                        updateData(fragments, titles.toTypedArray())
                    }

                    // Example: a success with 0 products hides the content group and shows the
                    // no-data text, and 2 products do the reverse.
                    if (fragments.isEmpty()) {
                        requireView().findViewById<Group>(R.id.gp_ft).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tv_ft_no_data).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<Group>(R.id.gp_ft).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_ft_no_data).visibility =
                            View.GONE
                    }
                }
                Status.ERROR -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_transaction).isRefreshing =
                        false

                    showError(resource.code, resource.message)

                    // Pages already on screen stay visible after a failed refresh; the no-data
                    // text appears only if nothing has been loaded yet.
                    if (pagerAdapter == null || pagerAdapter?.count == 0) {
                        requireView().findViewById<Group>(R.id.gp_ft).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tv_ft_no_data).visibility =
                            View.VISIBLE
                    }
                }
                else -> {
                }
            }
        })
    }

    override fun initListeners() {
    }

    override fun initViews(view: View?) {

        requireView().findViewById<TabLayout>(R.id.tab_transaction).setupWithViewPager(
            requireView().findViewById<NoScrollViewPager>(
                R.id.vp_transaction
            )
        )

        // Scrollable mode lets any number of product tabs fit, since the count comes from the
        // server.
        requireView().findViewById<TabLayout>(R.id.tab_transaction).tabMode =
            TabLayout.MODE_SCROLLABLE

        requireView().findViewById<TabLayout>(R.id.tab_transaction)
            .addOnTabSelectedListener(MyProductTabListener())

        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_transaction).setOnRefreshListener {
            DEFAULT_POSITION
            productViewModel.queryProductList()

            // stop the refresh indicator if no result arrived within 3 seconds
            postDelayed({
                // The query itself is not cancelled here, so a result that arrives after 3 seconds
                // still rebuilds the pages through the observer.
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.srl_transaction).isRefreshing)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_transaction).isRefreshing =
                        false
            }, 3000L)
        }

        // The adapter starts with no pages and is filled later through updateData; onResume and
        // the error branch use its count of 0 to mean nothing is loaded.
        pagerAdapter =
            TabPagerAdapter(childFragmentManager, mutableListOf(), arrayOf())

        requireView().findViewById<NoScrollViewPager>(
            R.id.vp_transaction
        ).adapter =
            pagerAdapter

    }

    override fun initData() {

    }

    class MyProductTabListener : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(p0: TabLayout.Tab?) {

        }

        override fun onTabUnselected(p0: TabLayout.Tab?) {

        }

        override fun onTabSelected(tab: TabLayout.Tab?) {

        }

    }

    companion object {
        const val DEFAULT_POSITION = 0
    }

    /**
     * Scoped to the activity, so the last list result outlives this fragment's view and is
     * delivered again when a new view starts observing. The factory supplies the ApiHelper that
     * the ViewModel constructor needs. Because the value is lazy, its first access must come after
     * the fragment is attached, since requireActivity throws otherwise.
     */
    private val productViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))
        ).get(
            ProductViewModel::class.java
        )
    }
}
