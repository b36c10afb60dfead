package app.events

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lighthorse.tmzt.R

/**
 * Bottom navigation of the main screen: shows the tab's page (pager order robot, live,
 * transaction, investment, user) and sets the title bar for it. The robot tab offers the
 * "my robot combination" button; the user tab has a transparent bar with its own back icon.
 */
class MainNavigationListener(private val activity: MainActivity) :
    BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // These indexes must follow the pager's page order. An unknown item returns false and is
        // not shown as selected.
        val index = when (item.itemId) {
            R.id.nav_robot -> 0
            R.id.nav_live -> 1
            R.id.nav_transaction -> 2
            R.id.nav_investment -> 3
            R.id.nav_user -> 4
            else -> return false
        }
        // false switches the page at once, with no scroll animation through the pages in between.
        activity.findViewById<NoScrollViewPager>(R.id.nsv_main).setCurrentItem(index, false)
        val userTab = index == 4
        // The user tab uses a fixed title; the other tabs take the menu item's title.
        activity.setTitleText(if (userTab) activity.getString(R.string.title_user_center) else item.title)
        activity.setRightVisible(index == 0)
        // Both views are looked up null-safely, so a layout without them is skipped.
        activity.findViewById<ImageView>(R.id.iv_user_back)?.visibility = if (userTab) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.title_divider)?.visibility = if (userTab) View.GONE else View.VISIBLE
        activity.setTitleBarTransparent(userTab)
        return true
    }
}
