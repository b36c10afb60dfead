/*
 * Shows an investment screen with two tab pages, a product list and an announcements page, in a
 * ViewPager whose tab titles come from a string array resource. initViews builds the page list,
 * links the TabLayout to the ViewPager and then attaches a TabPagerAdapter on the child fragment
 * manager. The title LiveData from a fragment-scoped InvestmentViewModel is observed for the
 * view's lifetime.
 */
package cn.taldetix.pegasusinvest.ui.investment

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.widget.TabPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.lighthorse.tmzt.R

class InvestmentFragment : BaseFragment() {

    private val viewModel: InvestmentViewModel by lazy {
        ViewModelProvider(this).get(InvestmentViewModel::class.java)
    }

    /**
     * The page fragments are created once per InvestmentFragment instance, so a recreated view
     * hands the same two instances to its new adapter.
     */
    val myProductFragment: MyProductFragment = MyProductFragment()
    val announcementFragment: AnnouncementFragment = AnnouncementFragment()


    override fun getLayoutId(): Int {
        return R.layout.fragment_investment
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun observeViewModel() {
        viewModel.title.observe(viewLifecycleOwner, StringObserver)
    }

    override fun initData() {
    }

    override fun initListeners() {
    }

    override fun initViews(view: View?) {
        // Titles are matched to pages by position: the first array entry labels myProductFragment
        // and the second labels announcementFragment.
        val titles = resources.getStringArray(R.array.investment_tabs)

        val fs: MutableList<Fragment> = mutableListOf()

        fs.add(myProductFragment)
        fs.add(announcementFragment)

        // The TabLayout is linked before the adapter exists; the Material TabLayout listens for
        // adapter changes on the ViewPager, so the tabs are filled in when the adapter is set
        // below.
        requireView().findViewById<TabLayout>(R.id.tab_my_investment).setupWithViewPager(
                requireView().findViewById<ViewPager>(
                        R.id.vp_investment
                )
        )

        // The child fragment manager nests the pages in this fragment's lifecycle instead of the
        // activity's.
        requireView().findViewById<ViewPager>(
                R.id.vp_investment
        ).adapter = TabPagerAdapter(
                childFragmentManager,
                fs,
                titles
        )

        requireView().findViewById<TabLayout>(R.id.tab_my_investment)
                .addOnTabSelectedListener(InvestmentTabListener())
    }

    object StringObserver : Observer<String> {
        override fun onChanged(title: String?) {

        }
    }

    class InvestmentTabListener : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(p0: TabLayout.Tab?) {

        }

        override fun onTabUnselected(p0: TabLayout.Tab?) {

        }

        override fun onTabSelected(tab: TabLayout.Tab?) {

        }

    }


}
