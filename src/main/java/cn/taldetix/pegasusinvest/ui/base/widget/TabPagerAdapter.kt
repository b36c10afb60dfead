/*
 * Feeds a ViewPager with a list of fragments and a parallel array of titles, keeping only the
 * current page resumed. getItemPosition returns POSITION_NONE for every page, so each
 * notifyDataSetChanged, such as the one in updateData, makes the pager drop and rebuild its pages
 * from the new lists.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabPagerAdapter(
    fm: FragmentManager,
    private var fragments: List<Fragment>,
    private var titles: Array<String>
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

    /**
     * titles is indexed by the same position as fragments, so it needs at least as many entries as
     * there are fragments.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

    /** Replaces the pages and their titles (MyProductFragment, after the product list loads). */
    fun updateData(fragments: List<Fragment>, titles: Array<String>) {
        this.fragments = fragments
        this.titles = titles
        notifyDataSetChanged()
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    init {
        fm.beginTransaction()
    }
}
