/*
 * Shows system messages as a paged list, with pull-to-refresh and loading of further pages when
 * the list is scrolled to its end. The fragment's pageNum is the shared state: refresh sets it to
 * 1, onLoadMore raises it while the adapter reports more pages, and an error lowers it again.
 * Requests go out through MessageCenterViewModel.queryUserMsg, and results come back through
 * systemMsgLiveData. The observer first updates the adapter's hasMore from the response
 * pagination, then uses pageNum to either replace or append the messages. The nested adapter shows
 * one of three row kinds: a no-data row, message rows, or a loading footer.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.SystemMsg
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.callback.RecyclerOnScrollListener
import app.network.api.RetrofitClient
import com.lighthorse.tmzt.R
import kotlinx.android.synthetic.main.fragment_announcement.*

class SystemMessageFragment: BaseFragment() {

    // Built on first access with a factory that wraps the Retrofit API service, and scoped to this
    // fragment.
    private val viewModel: MessageCenterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService )))
            .get(MessageCenterViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Page to request next. The value 1 marks the first page, whose result replaces the list
    // instead of being appended to it.
    private var pageNum = 1
    private var adapter: SystemMsgAdapter? = null

    override fun getLayoutId() = R.layout.fragment_announcement

    override fun initViews(view: View?) {
        rv_announcement.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = SystemMsgAdapter(requireContext(), ArrayList())
        rv_announcement.adapter = adapter

        rv_announcement.addOnScrollListener(object : RecyclerOnScrollListener() {
            override fun onLoadMore(currentView: View) {
                adapter?.apply {
                    if (hasMore) {
                        // Raised before the request is made, so the observer sees the new page
                        // number when the result arrives.
                        pageNum++
                        loadMessages()
                    }
                }
            }
        })

        srl_announce.setOnRefreshListener {
            pageNum = 1
            loadMessages()
            // stop the spinner after a while in case no response arrives
            postDelayed(Runnable {
                if (srl_announce.isRefreshing) srl_announce.isRefreshing = false
            }, 3000)
        }
    }

    override fun onFirstVisible() {
    }

    override fun onResume() {
        super.onResume()
        // Reloads on resume only while still on the first page, so coming back after scrolling
        // further does not refetch.
        if (pageNum == 1) {
            loadMessages()
        }
    }

    private fun loadMessages() {
        viewModel.queryUserMsg(pageNum)
    }

    override fun observeViewModel() {
        viewModel.systemMsgLiveData.observe(this, { it ->
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    srl_announce.isRefreshing = false
                    it.data?.let { result ->
                        result.pagination?.let { p ->
                            adapter?.let { a ->
                                a.hasMore = p.total > p.pageNum * p.pageSize
                            }
                        }
                    }
                    it.data?.list?.let { list ->
                        if (pageNum == 1) {
                            // Copied into a mutable list so that later pages can be added with
                            // addAll.
                            adapter?.messages = list.toMutableList()
                            adapter?.notifyDataSetChanged()
                        } else {
                            adapter?.let { a ->
                                a.messages.addAll(list)
                                a.notifyDataSetChanged()
                            }
                        }
                    }
                }
                Resource.Status.ERROR -> {
                    srl_announce.isRefreshing = false
                    // A failed later page is asked for again at the next scroll to the end.
                    if (pageNum > 1) pageNum--
                    showError(it.code, it.message)
                }
                else -> {}
            }
        })
    }

    class SystemMsgAdapter(private var context: Context, var messages: MutableList<SystemMsg>)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Set by the fragment's observer. It decides both whether the footer row exists and
         * whether onLoadMore asks for another page.
         */
        var hasMore: Boolean = false

        // a single "no data" row when empty, otherwise the messages plus a loading footer while more pages exist
        override fun getItemCount(): Int {
            val size = messages.size
            return if (size == 0) 1 else size + (if (hasMore) 1 else 0)
        }

        /**
         * Type 0 is the no-data row for an empty list, 2 is the footer at index equal to the
         * message count, and 1 is a message. With 3 messages and hasMore, positions 0 to 2 are
         * type 1 and position 3 is type 2.
         */
        override fun getItemViewType(position: Int): Int {
            return when(val size = messages.size) {
                0 -> 0
                position -> 2
                else -> 1
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only message rows bind data; the no-data and footer holders show fixed layouts.
            if (holder is ViewHolder) {
                messages[position].let {
                    holder.contentView.text = it.message
                    holder.timeView.text = it.time
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when(viewType) {
                2 -> EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_loading_more, parent, false))
                0 -> EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_no_data, parent, false))
                else -> ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_system_msg, parent, false))
            }
        }

        class EmptyHolder(itemView: View): RecyclerView.ViewHolder(itemView)
        /**
         * The two text views are looked up once, when the holder is created, not on every bind.
         */
        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val contentView: TextView = itemView.findViewById(R.id.tv_sys_msg_content)
            val timeView: TextView = itemView.findViewById(R.id.tv_sys_msg_time)
        }
    }
}
