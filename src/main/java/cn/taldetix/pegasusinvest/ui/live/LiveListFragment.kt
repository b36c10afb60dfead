/*
 * Shows a paged list of live sessions fetched through MessageCenterViewModel, with pull-to-refresh
 * and loading more on scroll. The shared pageIndex ties the flow together. onResume and refresh
 * request page 1, scrolling to the end increments it before requesting, and the observer replaces
 * the list for page 1 or appends otherwise, stepping back after an error. The nested adapter shows
 * a no-data row when the list is empty and a trailing loading row while more pages exist. Tapping
 * an item opens its detail page in a web activity, but only for a logged-in user.
 */
package cn.taldetix.pegasusinvest.ui.live

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.AppHelper
import app.network.api.RetrofitClient
import app.ui.callbacks.ItemSelectListener
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.LiveItem
import cn.taldetix.pegasusinvest.data.model.LiveResult
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.callback.RecyclerOnScrollListener
import cn.taldetix.pegasusinvest.ui.user.MessageCenterViewModel
import cn.taldetix.pegasusinvest.ui.web.LiveClassWebActivity
import cn.taldetix.pegasusinvest.ui.web.WebActivity
import com.lighthorse.tmzt.R
import java.text.SimpleDateFormat
import java.util.Calendar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class LiveListFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_announcement
    }

    /**
     * Created on first access and scoped to this fragment, using a factory that wraps
     * ApiHelperImpl over RetrofitClient.liveApiService.
     */
    private val noticeViewModel: MessageCenterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.liveApiService))).get(MessageCenterViewModel::class.java)
    }

    /**
     * Page number sent with the next request. The observer compares it with DEFAULT__PAGE_INDEX to
     * decide whether a response replaces or extends the list.
     */
    var pageIndex: Int = DEFAULT__PAGE_INDEX

    override fun initData() {
    }

    override fun onFirstVisible() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Page 1 is reloaded on every resume, replacing the list. Once the user has loaded later
        // pages, resuming leaves the appended list as it is.
        if (pageIndex == DEFAULT__PAGE_INDEX) {
            loadLiveList();
        }
    }


    override fun observeViewModel() {
        noticeViewModel.liveListLiveData.observe(this,
                Observer<Resource<LiveResult>> {
                    when (it.status) {
                        Resource.Status.SUCCESS -> {
                            // Success and error both stop the pull-to-refresh spinner.
                            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce)
                                    .isRefreshing = false
                            // With totalCount 25 and pageSize 10, page 2 gives 25 > 20, so hasMore
                            // is true. Page 3 gives 25 > 30, which is false, so the loading row
                            // goes away and scrolling stops requesting.
                            it.data?.let { result ->
                                // if there's more data in server
                                adapter?.hasMore = result.totalCount > result.currPage * result.pageSize
                            }
                            it.data?.let { result ->
                                result.list?.let { messages ->
                                    if (pageIndex == DEFAULT__PAGE_INDEX) {
                                        adapter?.items = messages.toMutableList()
                                        adapter?.notifyDataSetChanged()
                                    } else {
                                        adapter?.items?.addAll(messages)
                                        adapter?.notifyDataSetChanged()
                                    }
                                }
                            }
                        }

                        Resource.Status.ERROR -> {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce)
                                    .isRefreshing = false
                            // A failed later page is asked for again at the next scroll to the end.
                            if (pageIndex > DEFAULT__PAGE_INDEX) pageIndex--
                            showError(it.code, it.message)
                        }
                        else -> {}
                    }
                }
        )
    }

    /**
     * Null until initViews runs, so every use goes through safe calls.
     */
    private var adapter: LiveListAdapter? = null
    override fun initViews(view: View?) {
        requireView().findViewById<RecyclerView>(R.id.rv_announcement).run {
            layoutManager = LinearLayoutManager(this@LiveListFragment.context,
                    LinearLayoutManager.VERTICAL,
                    false)
            // Starts empty, so the no-data row shows until the first response arrives.
            this@LiveListFragment.adapter = LiveListAdapter(requireContext(),
                    mutableListOf())
            this@LiveListFragment.adapter?.itemClickListener = object : ItemSelectListener<LiveItem> {
                override fun onItemSelected(holder: RecyclerView.ViewHolder?, item: LiveItem, position: Int) {
                    // A tap from a user who is not logged in is ignored by this listener.
                    if (isLoggedIn()) {
                        // The path is built from the item id and the user's mobile, or an empty
                        // string when there is no user info or mobile.
                        val liveDetailPath  = ServerManager.getLiveDetailPath(
                                item.id,
                                AppHelper.userInfo?.mobile?:"")
                        WebActivity.start(requireContext(),
                                liveDetailPath, item.title,
                                clazz = LiveClassWebActivity::class.java)
                    }
                }
            }
            this.adapter = this@LiveListFragment.adapter
            addOnScrollListener(object : RecyclerOnScrollListener() {
                // pageIndex is increased before the request so the response is treated as a later
                // page and appended rather than replacing the list; an error steps it back.
                override fun onLoadMore(view: View) {
                    // Without this check, pageIndex would keep growing past the last page on every
                    // scroll to the end.
                    if (this@LiveListFragment.adapter?.hasMore == true) {
                        pageIndex++
                        loadLiveList()
                    }
                }
            })
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce).run {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Resetting to page 1 makes the observer replace the list rather than append
                    // to it.
                    pageIndex = DEFAULT__PAGE_INDEX
                    loadLiveList()
                    // If no response has cleared the spinner within 5000 ms, this runnable clears
                    // it so it cannot spin forever.
                    this@LiveListFragment.postDelayed(object : Runnable {
                        override fun run() {
                            if (requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce)
                                    .isRefreshing) {
                                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_announce)
                                        .isRefreshing = false
                            }
                        }

                    }, 5000)
                }

            }

            )
        }
    }

    /**
     * The result is not returned here. It arrives later through liveListLiveData, which
     * observeViewModel handles.
     */
    fun loadLiveList() {
        noticeViewModel
                .queryLiveList(
                        pageIndex)
    }


    /**
     * Item rows come from items. Extra rows are added only for the empty state and for the
     * trailing loading indicator.
     */
    class LiveListAdapter(
            var context: Context,
            var items: MutableList<LiveItem>,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var itemClickListener: ItemSelectListener<LiveItem>? = null

        /**
         * Set by the fragment from the server's counts. While true, one loading row follows the
         * items.
         */
        var hasMore = false

        override fun getItemCount(): Int {
            var itemCount = items.size
            if (itemCount == 0) {
                // an empty list still shows the no-data item
                return 1
            }

            // For example, 10 items with hasMore true give 11 rows, and position 10 is the loading
            // row.
            return itemCount + if (hasMore) 1 else 0
        }

        override fun getItemViewType(position: Int): Int {
            // An empty list makes its single row the no-data type. The position just past the last
            // item is the loading row.
            return if (items.size == 0) TYPE__HEADER else if (items.size == position) TYPE_LOADING else TYPE_ITEM;
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only item rows bind data. The no-data and loading rows are static layouts.
            if (holder is NoticeHolder) {
                val item = items[position]
                item.run {
                    holder.titleView.text = title
                    holder.contentView.text = intro

                    // The current year followed by a dash is formatted here so it can be removed
                    // from createTime, leaving just month, day and time for this year's entries.
                    val DATE_PATTERN = "yyyy-"
                    val formatter = SimpleDateFormat(DATE_PATTERN)
                    val calendar: Calendar = Calendar.getInstance()
                    val date: String = formatter.format(calendar.time)
                    var formatText =  createTime
                    // This local createTime shadows the item's field, which is why formatText
                    // keeps the item's value first. Seconds are dropped from the "yyyy-MM-dd
                    // HH:mm:ss" input, and empty or unparsable text becomes an empty string.
                    var createTime = if(TextUtils.isEmpty(formatText)) "" else try {
                        SimpleDateFormat("yyyy-MM-dd HH:mm").format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formatText).time)
                    } catch (e:Exception) {
                        e.printStackTrace()
                        ""
                    }

                    // Removes every occurrence of the year prefix, not just a leading one.
                    createTime = createTime.replace(date, "")
                    holder.timeView.text = createTime
                    // The item's startTime is inserted into the live_start_time string resource as
                    // received, without reformatting.
                    var startTime = String.format(this@LiveListAdapter.context.getString(R.string.live_start_time),
                            this.startTime)
                    holder.startTimeView.text = startTime

                    // Loads img with the memory cache and full disk caching, rounded 4 px corners
                    // and a fixed 200 by 200 size.
                    val requestBuilder = Glide.with(context).asDrawable()
                    val cachedRequest = requestBuilder.load(img).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL)
                    val transformation = RoundedCorners(4)
                    // placeholder, error and fallback image come from the theme attribute
                    val typedArray = context.obtainStyledAttributes(intArrayOf(R.attr.robot_avatar_icon))
                    // If the theme does not define the attribute, this is 0.
                    val avatarResId = typedArray.getResourceId(0, 0)
                    typedArray.recycle()
                    val options = RequestOptions.bitmapTransform(transformation).placeholder(avatarResId).error(avatarResId).fallback(avatarResId).override(200, 200)
                    cachedRequest.apply(options).into(holder.imageView)
                }

                // The listener is replaced on every bind, so it always captures this bind's item
                // and position.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        itemClickListener?.onItemSelected(holder,
                                item, position)
                    }

                })

                // Only the last item gets 10dp of bottom padding. Adding 0.5 before toInt rounds
                // to the nearest pixel instead of truncating. Other items keep the padding they
                // were inflated with.
                if (position == items.size - 1) {
                    holder.itemView.setPadding(0,
                            0, 0,
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    10f, context.resources.displayMetrics)
                                    .plus(0.5).toInt()
                    )
                } else {
                    // Restores the padding recorded at inflation, so a recycled view that was last
                    // bound as the final item does not keep the 10dp bottom padding.
                    holder.itemView.setPadding(holder.padding[0], holder.padding[1], holder.padding[2], holder.padding[3])
                }
            }
        }

        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int,
        ): RecyclerView.ViewHolder {
            // Maps the three view types to the no-data, loading-more and live item layouts. Both
            // non-item rows use the plain EmptyHolder.
            return if (viewType == TYPE__HEADER) EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_no_data,
                    parent,
                    false)) else if (viewType == TYPE_LOADING) EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_loading_more,
                    parent,
                    false)) else NoticeHolder(LayoutInflater.from(context).inflate(R.layout.item_live,
                    parent,
                    false));
        }


        class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        class NoticeHolder(
                itemView: View,
        ) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_live_title)
            val contentView: TextView = itemView.findViewById(R.id.tv_live_content)
            val timeView: TextView = itemView.findViewById(R.id.tv_live_time)
            val startTimeView: TextView = itemView.findViewById(R.id.tv_live_start_time)
            val imageView: ImageView = itemView.findViewById(R.id.iv_live_img)
            /**
             * Recorded once at construction, before any setPadding call, so it always holds the
             * padding from the inflated layout.
             */
            val padding = intArrayOf(itemView.paddingLeft, itemView.paddingTop, itemView.paddingRight, itemView.paddingBottom)
        }
    }

    companion object {
        const val DEFAULT__PAGE_INDEX = 1
        /**
         * Used for the no-data row shown when the list is empty.
         */
        const val TYPE__HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_LOADING = 2
    }
}
