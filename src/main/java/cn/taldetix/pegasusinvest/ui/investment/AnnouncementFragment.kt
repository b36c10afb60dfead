package cn.taldetix.pegasusinvest.ui.investment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.network.api.RetrofitClient
import app.ui.callbacks.ItemSelectListener
import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.Announcement
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.LinearLayoutColorDivider
import cn.taldetix.pegasusinvest.ui.base.callback.RecyclerOnScrollListener
import cn.taldetix.pegasusinvest.ui.user.MessageCenterViewModel
import com.lighthorse.tmzt.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class AnnouncementFragment : BaseFragment() {
    private var adapter: AnnouncementAdapter? = null

    private var flag: Int = 0
    private var page: Int = 1

    private var isSystemNotice: Boolean = false

    private val noticeViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(
                ApiHelperImpl(RetrofitClient.apiService)
            )
        ).get(MessageCenterViewModel::class.java)
    }

    companion object {
        private val INDEX = 0
    }



    override fun handleArguments(bundle: Bundle?) {
        bundle?.let {
            flag = bundle.getInt("flag")
            // Flags 13 and 16 select the system-notice row layout; initView uses the same two
            // flags to skip the divider.
            isSystemNotice = flag == 13 || flag == 16
        }
    }

    override fun observeViewModel() {
        noticeViewModel.announcementLiveData.observe(this,
            Observer { event ->
                when (event.status) {
                    Resource.Status.SUCCESS -> {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce)
                            .isRefreshing = false

                        // hasMore is true while the server reports rows beyond the pages fetched
                        // so far, e.g. total 45, pageNum 2, pageSize 20 gives 45 > 40, so one more
                        // page can be requested.
                        event.data?.let { data ->
                            data.pagination?.let { bean ->
                                adapter?.hasMore =
                                    bean.total > bean.pageNum * bean.pageSize
                            }
                        }

                        event.data?.let { data ->
                            if (page == 1) {
                                adapter?.announcements = data.announceList?.toMutableList() ?: mutableListOf()
                                adapter?.notifyDataSetChanged()
                            } else {
                                adapter?.let { currentAdapter ->
                                    data.announceList?.let { it1 ->
                                        currentAdapter.announcements.addAll(it1)
                                        currentAdapter.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    }

                    Resource.Status.ERROR -> {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce)
                            .isRefreshing = false
                        // A failed later page is asked for again at the next scroll to the end.
                        if (page > 1) page--

                        showError(event.code, event.message)
                    }

                    Resource.Status.LOADING -> {}
                }
            })
    }

    override fun initListeners() {
    }

    override fun initViews(view: View?) {
        requireView().findViewById<RecyclerView>(R.id.rv_announcement).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        if (flag != 13 && flag != 16) {
            requireView().findViewById<RecyclerView>(R.id.rv_announcement).addItemDecoration(
                LinearLayoutColorDivider(
                    requireContext(),
                    R.attr.list_divider,
                    R.dimen.divider_height,
                    RecyclerView.VERTICAL
                )
            )
        }

        adapter =
            AnnouncementAdapter(
                requireContext(),
                mutableListOf(),
                isSystemNotice
            )
        adapter?.itemSelectListener = object : ItemSelectListener<Announcement> {
            override fun onItemSelected(holder: RecyclerView.ViewHolder?, data: Announcement, position: Int) {
                //跳转公告详情
                val bundle = Bundle()
                bundle.putString("msg_id", data.id)
                // Detail is opened only for a logged-in user; otherwise the tap does nothing.
                if (AppHelper.loggedIn) {
                    FunctionActivity.launchWithTitle(requireContext(), 14, dat = data)
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rv_announcement).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_announcement)
            .addOnScrollListener(object : RecyclerOnScrollListener() {
                override fun onLoadMore(view: View) {
                    if (adapter?.hasMore == true) {
                        // The page counter is advanced before the request, so the SUCCESS branch
                        // sees page > 1 and appends instead of replacing; ERROR steps it back.
                        page++
                        loadData()
                    }
                }
            })

        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce).setOnRefreshListener {
            page = 1
            loadData()
            // Stops the refresh spinner after 5 seconds even if neither SUCCESS nor ERROR arrives,
            // so it cannot spin forever.
            postDelayed(Runnable {
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce).isRefreshing) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce).isRefreshing =
                        false
                }
            }, 5000)
        }
    }

    override fun initData() {

    }

    private fun loadData() {
        // Flag 16 loads the live list; every other flag loads the notice list, with the same page
        // number.
        if (flag == 16) {
            noticeViewModel.queryLiveList(page)
        } else {
            noticeViewModel.queryNoticeList(page)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_announcement
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Reloads only while still on the first page, so returning to the screen after scrolling
        // further does not reset the appended pages.
        if (page == 1) {
            loadData()
        }
    }

    class AnnouncementAdapter(
        private val context: Context,
        var announcements: MutableList<Announcement>,
        private val isSystemNotice: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var hasMore: Boolean = false
        var itemSelectListener: ItemSelectListener<Announcement>? = null

        override fun getItemCount(): Int {
            // When the list is empty exactly one row is shown (the no-data placeholder); otherwise
            // one extra trailing row is added only while hasMore is true, for the loading-more
            // footer.
            return if (this.announcements.isEmpty()) 1 else this.announcements.size + if (hasMore) 1 else 0
        }

        /**
         * The row at index announcements.size can only exist as the footer, so it maps to type 2;
         * with an empty list every position maps to type 0, and all other rows are type 1.
         */
        override fun getItemViewType(position: Int): Int {
            return when (this.announcements.size) {
                0 -> 0
                position -> 2
                else -> 1
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ViewHolder -> {
                    val announcement = this.announcements[position]

                    holder.titleView.text = announcement.title
                    //公告
                    announcement.isRead = announcement.status == 1
                    val drawable: Drawable?
                    if (!announcement.isRead) {
                        drawable = context.resources.getDrawable(R.drawable.shape_point_8dp)
                    } else {
                        drawable = context.resources.getDrawable(R.drawable.shape_circle_gray_8dp)
                        // The read-state icon is the same gray circle tinted gray_666; unread rows
                        // use the plain point shape.
                        drawable.setTint(context.resources.getColor(R.color.gray_666))
                    }
                    holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                        drawable,
                        null,
                        null,
                        null
                    )
                    holder.contentView.text = announcement.content.briefText()

                    holder.timeView.text = announcement.time

                    holder.itemView.setOnClickListener {
                        itemSelectListener?.onItemSelected(holder, announcement, position)
                        announcement.status = 1
                        notifyDataSetChanged()
                    }
                }

                is NoticeHolder -> {
                    val sysNotice = this.announcements[position]
                    holder.titleView.text = sysNotice.title
                    //消息
                    sysNotice.isRead =
                        sysNotice.status == 1
                    val drawable: Drawable?
                    if (!sysNotice.isRead) {
                        drawable = context.resources.getDrawable(R.drawable.shape_point_8dp)
                    } else {

                        drawable = context.resources.getDrawable(R.drawable.shape_circle_gray_8dp)
                        drawable.setTint(context.resources.getColor(R.color.gray_666))
                    }
                    holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                        drawable,
                        null,
                        null,
                        null
                    )
                    holder.contentView.text = sysNotice.content.briefText()

                    // Produces the current year followed by a dash, e.g. "2024-", used below to
                    // strip the year from this year's timestamps.
                    val simpleDateFormat = SimpleDateFormat("yyyy-")
                    val instance = Calendar.getInstance()
                    val format = simpleDateFormat.format(instance.getTime())
                    var time = sysNotice.time
                    val demoFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val showFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                    var date: Date
                    var lastTime = ""
                    // Time is expected as yyyy-MM-dd HH:mm:ss and shown without seconds; if it is
                    // empty or fails to parse, lastTime stays empty and the row shows no time.
                    if (!TextUtils.isEmpty(time)) {
                        try {
                            date = demoFormat.parse(sysNotice.time)
                            lastTime = showFormat.format(date.time)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    // Hide the current year in the displayed time
                    lastTime = lastTime.replace(format, "")
                    holder.timeView.text = lastTime

                    holder.itemView.setOnClickListener {
                        itemSelectListener?.onItemSelected(holder, sysNotice, position)
                    }
                    // Only the last data row gets a 10dp bottom padding, rounded to the nearest
                    // pixel by adding 0.5 before truncating; other rows keep the padding they were
                    // inflated with.
                    if (position == announcements.size - 1) {
                        holder.itemView.setPadding(
                            0,
                            0,
                            0,
                            context.resources.displayMetrics.let {
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    10f,
                                    it
                                ).plus(0.5).toInt()
                            }
                        )
                    } else {
                        holder.itemView.setPadding(holder.padding[0], holder.padding[1], holder.padding[2], holder.padding[3])
                    }

                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // Type 0 inflates the no-data row and type 2 the loading-more row; both use the
                // plain holder and are never bound with data.
                0 -> EmptyHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_no_data, parent, false)
                )

                2 -> EmptyHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_loading_more, parent, false)
                )

                else -> {
                    // Data rows use the notice layout when isSystemNotice is set, otherwise the
                    // announcement layout, and onBindViewHolder dispatches on the holder class to
                    // match.
                    if (isSystemNotice) {
                        NoticeHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_sys_notice, parent, false)
                        )
                    } else {
                        ViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_announcement_report, parent, false)
                        )
                    }

                }
            }
        }

        class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_iar_title)
            val contentView: TextView = itemView.findViewById(R.id.tv_iar_content)
            val timeView: TextView = itemView.findViewById(R.id.tv_iar_time)
        }

        class NoticeHolder internal constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_sys_notice_title)
            val contentView: TextView = itemView.findViewById(R.id.tv_sys_notice_content)
            val timeView: TextView = itemView.findViewById(R.id.tv_sys_notice_time)
            val padding = intArrayOf(itemView.paddingLeft, itemView.paddingTop, itemView.paddingRight, itemView.paddingBottom)
        }
    }


}
