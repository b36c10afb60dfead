/*
 * Keeps the unread marks of the message centre rows up to date and opens the chosen list page.
 * Each onResume asks UserViewModel for the unread counts. The observer set up in initViews shows
 * or hides the two marks from the answer. initListeners binds each row to its FunctionActivity
 * flag, and the live-class row has no mark.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.network.api.RetrofitClient
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import com.lighthorse.tmzt.R

/**
 * 消息中心 (FunctionActivity flag 11): one row per list with its unread mark. System messages open
 * flag 12, announcements flag 13, live classes flag 16.
 */
class MessageCenterFragment : BaseFragment() {

    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService)))
            .get(UserViewModel::class.java)
    }

    override fun getLayoutId() = R.layout.fragment_message_center

    override fun initData() {
    }

    override fun initViews(view: View?) {
        // The observer is bound to the view's lifecycle. Loading and error results leave both
        // marks as they were.
        userViewModel.unReadResult.observe(viewLifecycleOwner, Observer {
            if (it.status == Resource.Status.SUCCESS) {
                // A missing count is taken as zero, so its mark is hidden.
                mark(R.id.tv_mc_system_hint, (it.data?.unReadMsgCount ?: 0) > 0)
                mark(R.id.tv_mc_announcement_hint, (it.data?.unReadNoticeCount ?: 0) > 0)
            }
        })
    }

    override fun initListeners() {
        open(R.id.cl_mc_system, 12)
        open(R.id.cl_mc_announcement, 13)
        open(R.id.cl_mc_live, 16)
    }

    override fun onResume() {
        super.onResume()
        // Counts change once a list has been read, so they are fetched again on every return.
        userViewModel.queryUnReadCount()
    }

    private fun mark(id: Int, unread: Boolean) {
        // requireView throws before the view exists. That is why this runs only from the observer
        // bound to viewLifecycleOwner, or later.
        requireView().findViewById<TextView>(id).visibility = if (unread) View.VISIBLE else View.GONE
    }

    private fun open(id: Int, flag: Int) {
        requireView().findViewById<View>(id).setOnClickListener {
            FunctionActivity.launchWithFlag(requireContext(), flag, null)
        }
    }
}
