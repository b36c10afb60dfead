package cn.taldetix.pegasusinvest.ui.base.widget

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabPagerAdapter(
    fm: FragmentManager,
    private val fragments: List<Fragment>,
    private val titles: Array<String>
) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so changes to
        // the fragment list take effect.
        return POSITION_NONE
    }

    init {
        // Starts a transaction that is never committed, so it has no effect on the fragment
        // manager.
        fm.beginTransaction()
    }
}
