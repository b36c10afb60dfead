/*
 * Shows the trade records of one strategy product page by page, with a child performance fragment,
 * product and strategy dropdowns and a start/end date pair. The starting product comes from the
 * arguments, and initViews copies shared product lists, builds the adapter, fills in default dates
 * and attaches the child fragment. observeViewModel subscribes to two activity-scoped LiveData
 * streams and sends a first trade query. Picking a product asks for its strategies, and when that
 * answer arrives the first strategy is selected. A new strategy or a new date range goes through
 * queryByDate, which resets paging to page 1. Scrolling to the end bumps page and appends the next
 * result, with isLoading and hasMore limiting further requests.
 */
package cn.taldetix.pegasusinvest.ui.investment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.StrategyTradeDetail
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.data.util.Status
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.LinearLayoutColorDivider
import cn.taldetix.pegasusinvest.ui.base.callback.RecyclerOnScrollListener
import cn.taldetix.pegasusinvest.ui.base.widget.DropdownPopWindow
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceFragment
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceViewModel
import app.shared.kit.ui.common.callback.DatePickerCallback
import app.ui.callbacks.ItemSelectListener
import app.network.api.RetrofitClient
import app.ext.toFixed
import app.common.AppHelper
import app.common.AppLogger
import com.lighthorse.tmzt.R
import kotlinx.android.synthetic.main.fragment_strategy_detail.*
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Implements DatePickerCallback so the child EarnPerformanceFragment can read the current range
 * and report a new one.
 */
class StrategyDetailFragment : BaseFragment(), DatePickerCallback {
    /**
     * Strategy whose trades are listed; while it is null, queryByDate, loadNextPage and the first
     * query in observeViewModel send nothing.
     */
    private var selectedProduct: StrategyProduct? = null
    /**
     * Product display name; the observer puts it in front of the strategy name to build each row's
     * label.
     */
    private var productName = ""
    /**
     * Copied into every strategy product chosen here before it is queried.
     */
    private var productRealName = ""
    /**
     * Built in the same order as AppHelper.investProducts, because showDropdown maps a picked
     * position straight back into that list.
     */
    internal val productNames = mutableListOf<String>()
    internal val strategyProducts = mutableListOf<StrategyProduct>()
    /**
     * True after a date is picked with this fragment's own pickers and false after the child
     * reports a range; refreshByDates passes it to getPerformance.
     */
    private var isPickDate = false
    /**
     * One-based page of trade records; reset to 1 by queryByDate, raised before loadNextPage and
     * lowered when a later page fails.
     */
    private var page = 1

    private var performanceFragment: EarnPerformanceFragment? = null
    private var adapter: StrategyTradeDetailAdapter? = null

    /**
     * Scoped to the host activity, so the instance and its LiveData outlive this fragment's view.
     */
    private val detailViewModel: StrategyDetailViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))
        )[StrategyDetailViewModel::class.java]
    }

    /**
     * Gives the performance query the same product and dates as the trade query; scoped to the
     * activity as well.
     */
    private val strategyViewModel: EarnPerformanceViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))
        )[EarnPerformanceViewModel::class.java]
    }

    /**
     * Removing the dashes turns yyyy-MM-dd into a yyyyMMdd number, and fixed-width fields make
     * numeric order match calendar order; equal dates count as valid.
     */
    private fun isValidDateRange(startDate: String, endDate: String): Boolean {
        val sd = startDate.replace("-", "").toLong()
        val ed = endDate.replace("-", "").toLong()
        return sd <= ed
    }

    /**
     * Switches between the detail group and the no-data text; only the strategy-list observer
     * calls it.
     */
    private fun setDataVisible(isVisible: Boolean) {
        if (isVisible) {
            group_sd_detail.visibility = View.VISIBLE
            tv_sd_no_data.visibility = View.GONE
        } else {
            group_sd_detail.visibility = View.GONE
            tv_sd_no_data.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the query again with the dates currently shown and the current isPickDate.
     */
    private fun refreshByDates() {
        queryByDate(
            tv_sd_start.text.toString(),
            tv_sd_end.text.toString(),
            isPickDate
        )
    }

    /**
     * Starts a new query for selectedProduct: performance plus the first page of trades for the
     * same range.
     */
    private fun queryByDate(
        startDate: String,
        endDate: String,
        isPickDate: Boolean
    ) {
        selectedProduct?.let { product ->
            page = 1
            // An empty argument falls back to the date shown in the matching text view.
            val sd = if (TextUtils.isEmpty(startDate)) tv_sd_start.text.toString() else startDate
            val ed = if (TextUtils.isEmpty(endDate)) tv_sd_end.text.toString() else endDate
            strategyViewModel.getPerformance(
                4,
                "",
                0,
                product,
                sd,
                ed,
                isPickDate
            )
            detailViewModel.queryTradeDetail(
                product.productRealName,
                product.stockAcc,
                product.strType,
                product.id,
                sd,
                ed,
                page
            )
        }
    }

    /**
     * Asks for the page that the caller has already raised; it reads the dates from the text views
     * and does not touch performance.
     */
    private fun loadNextPage() {
        selectedProduct?.let { product ->
            val sd = tv_sd_start.text.toString()
            val ed = tv_sd_end.text.toString()
            detailViewModel.queryTradeDetail(
                product.productRealName,
                product.stockAcc,
                product.strType,
                product.id,
                sd,
                ed,
                page
            )
        }
    }

    /**
     * byProduct true means anchor is the product label and list is productNames; false means a
     * strategy list built from strategyProducts.
     */
    internal fun showDropdown(anchor: TextView, list: MutableList<String>, byProduct: Boolean) {
        val popWindow = DropdownPopWindow(
            requireContext(),
            list,
            anchor.text.toString()
        )
        popWindow.selectListener = object : ItemSelectListener<String> {
            override fun onItemSelected(holder: RecyclerView.ViewHolder?, data: String, position: Int) {
                // Picking the entry already shown does nothing.
                if (anchor.text.toString() != list[position]) {
                    val name = list[position]
                    anchor.text = name
                    if (byProduct) {
                        // The position indexes AppHelper.investProducts, which only matches
                        // because productNames was built from that list in the same order.
                        productName = AppHelper.investProducts[position].name
                        val rName = AppHelper.investProducts[position].productName
                        productRealName = rName
                        // 查询策略产品
                        detailViewModel.queryProductStrategy(rName)
                    } else {
                        // Every strategy with the picked name triggers a refresh, and the last
                        // match stays selected.
                        for (product in strategyProducts) {
                            if (product.name == name) {
                                selectedProduct = product
                                product.productRealName = productRealName
                                refreshByDates()
                            }
                        }
                    }
                }
            }
        }
        popWindow.setBackgroundDrawable(requireContext().getDrawable(R.drawable.bg_round_fill_8dp))
        // The popup is as wide as the label it drops from.
        popWindow.setWidth(anchor.width)
        popWindow.showAsDropDown(anchor)
    }

    /**
     * Called by the child fragment; it copies the range into the labels and queries with
     * isPickDate false.
     */
    override fun onDateRangeChanged(startDate: String, endDate: String) {
        tv_sd_start.text = startDate
        tv_sd_end.text = endDate
        isPickDate = false
        queryByDate(startDate, endDate, false)
    }

    /**
     * Key 0 holds the start date and key 1 the end date, both read from the labels.
     */
    override fun getDateRange(): MutableMap<Int, String> {
        val pair = mutableMapOf<Int, String>()
        pair[0] = tv_sd_start.text.toString()
        pair[1] = tv_sd_end.text.toString()
        return pair
    }

    override fun onDestroy() {
        super.onDestroy()
        // initViews of a later instance copies whatever this shared list holds then, so clearing
        // it here leaves that instance without inherited strategies.
        AppHelper.strategyProducts.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun handleArguments(arguments: Bundle?) {
        arguments?.let {
            // The Serializable under data_object is cast to StrategyProduct and becomes the
            // starting selection together with its names.
            if (it.containsKey("data_object")) {
                selectedProduct =
                    it.getSerializable("data_object") as StrategyProduct
                productRealName = selectedProduct?.productRealName ?: ""
                productName = selectedProduct?.productName ?: ""
            }
        }
    }

    /**
     * Both observers use this fragment as lifecycle owner, and after they are registered a first
     * trade query goes out for the starting product.
     */
    override fun observeViewModel() {
        with(detailViewModel) {
            tradeDetailLiveData.observe(this@StrategyDetailFragment) {
                when (it.status) {
                    Status.SUCCESS -> {
                        // The server has more pages while the rows served so far are fewer than
                        // the total, e.g. total 45, pageSize 20, pageNum 2 gives 40 < 45, so there
                        // is more to load.
                        // the page has arrived: list-end and scroll-end loading may ask for the next one
                        isLoading = false
                        it.data?.meta?.pagination?.let { pagination ->
                            adapter?.hasMore =
                                pagination.total > (pagination.pageSize * pagination.pageNum)
                        }
                        // Every row shows the same label, for example the product name, a space,
                        // then the strategy name.
                        it.data?.orderList?.let { orders ->
                            val strategyLabel =
                                "${productName} ${selectedProduct?.name ?: ""}"
                            adapter?.strategyLabel = strategyLabel
                            // hasMore was set just above, so getItemCount already counts the
                            // footer correctly when notifyDataSetChanged runs.
                            if (page == 1) {
                                adapter?.details = orders.toMutableList()
                                adapter?.notifyDataSetChanged()
                            } else {
                                adapter?.details?.addAll(orders)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }

                    Status.LOADING -> {

                    }

                    Status.ERROR -> {
                        // Clearing the flag lets loadMoreTask send a request again.
                        isLoading = false
                        // A failed later page is asked for again at the next scroll to the end.
                        if (page > 1) page--
                        showError(it.code, it.message)
                    }
                }
            }

            // Answers queryProductStrategy and replaces strategyProducts with the strategies of
            // the chosen product.
            productListLiveData.observe(this@StrategyDetailFragment) {
                when (it.status) {
                    Status.SUCCESS -> {
                        it.data?.let { list ->
                            strategyProducts.clear()
                            // With no strategies the details are hidden, but selectedProduct keeps
                            // the previous strategy.
                            if (list.isEmpty()) {
                                tv_sd_strategy.text = getString(R.string.none)
                                setDataVisible(false)
                            } else {// 有数据
                                setDataVisible(true)
                                strategyProducts.addAll(list)
                                // Only index 0 does anything: the first strategy is shown,
                                // selected, given productRealName and queried.
                                list.forEachIndexed { i, s ->
                                    if (i == 0) {
                                        tv_sd_strategy.text = s.name
                                        selectedProduct = s
                                        s.productRealName = productRealName
                                        refreshByDates()
                                    }
                                }
                            }
                        }
                    }

                    Status.LOADING -> {}

                    Status.ERROR -> {
                        showError(it.code, it.message)
                    }
                }
            }
            // Uses page and the dates the labels hold at this moment.
            selectedProduct?.let { product ->
                detailViewModel.queryTradeDetail(
                    product.productRealName,
                    product.stockAcc,
                    product.strType,
                    product.id,
                    tv_sd_start.text.toString(),
                    tv_sd_end.text.toString(),
                    page
                )
            }
        }
    }

    override fun initListeners() {
    }

    override fun initData() {
    }

    override fun initViews(view: View?) {
        // Rebuilt from the shared list in its order, which the product dropdown's index lookup
        // depends on.
        productNames.clear()
        AppHelper.investProducts.forEach { investProduct ->
            productNames.add(investProduct.name)
        }
        // Adds to the instance list without clearing it.
        AppHelper.strategyProducts.forEach { product ->
            strategyProducts.add(product)
        }
        rv_sd_trade_detail.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv_sd_trade_detail.addItemDecoration(
            LinearLayoutColorDivider(requireContext(), R.attr.list_divider, R.dimen.divider_height, 1)
        )
        // Starts with no details, so the list shows the single no-data row until a page arrives.
        adapter = StrategyTradeDetailAdapter(requireContext(), mutableListOf())
        adapter?.itemClickListener = object : ItemSelectListener<StrategyTradeDetail> {
            override fun onItemSelected(holder: RecyclerView.ViewHolder?, data: StrategyTradeDetail, position: Int) {
                val detail = data
                if (canPerformAction()) {// 防快速点击
                    val bundle = Bundle()
                    // This changes the selected product itself: its productName becomes the
                    // product label and its productRealName the row's product name, and later
                    // queries send that productRealName.
                    selectedProduct?.let { product ->
                        product.productName =
                            tv_sd_product.text.toString()
                        product.productRealName = detail.productName
                        bundle.putSerializable(
                            "data_object",
                            selectedProduct
                        )
                    }
                    // The tapped row's stock goes along as data_symbol, and key_from marks this
                    // screen as the source.
                    bundle.putSerializable(
                        "data_symbol",
                        Symbol(0, detail.stockName, detail.symbol)
                    )
                    bundle.putString(
                        "key_from",
                        "from_strategy_detail"
                    )
                    FunctionActivity.launchWithFlag(
                        requireContext(),
                        10,
                        bundle
                    )
                }
            }
        }
        rv_sd_trade_detail.adapter = adapter
        // The end of the RecyclerView triggers a load here after a hasMore check only; the
        // NestedScrollView path below also checks isLoading.
        rv_sd_trade_detail.addOnScrollListener(object : RecyclerOnScrollListener() {
            override fun onLoadMore(recyclerView: View) {
                if (adapter?.hasMore == true) {
                    isLoading = true
                    page++
                    loadNextPage()
                }
            }
        })
        // NestedScrollView 滚动监听实现上拉加载当前逻辑
        nsv_strategy_detail.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                // 计算总高度
                val childTop = nsv_strategy_detail.getChildAt(
                    nsv_strategy_detail.childCount - 1
                ).bottom
                // 差值为0表示已滚动到底部
                val deltaY: Int = childTop - (nsv_strategy_detail.height + scrollY)
                if (deltaY == 0) {
                    AppLogger.debug.e("NestedScrollView", "NestedScrollView==滑到了底部")
                    // Removing before posting debounces: several bottom hits within 200 ms end in
                    // a single loadMoreTask run.
                    getHandler().removeCallbacks(loadMoreTask)
                    getHandler().postDelayed(loadMoreTask, 200)
                }
            })
        // The performance child is added only when a starting product exists; it gets flag 7, the
        // product and this fragment as its date-range callback.
        selectedProduct?.let {
            performanceFragment = EarnPerformanceFragment()
            val bundle = Bundle()
            bundle.putInt("flag", 7)
            bundle.putSerializable("data_object", it)
            performanceFragment?.arguments = bundle
            performanceFragment?.dateRangeCallback = this
            childFragmentManager.beginTransaction()
                .add(R.id.cl_sd_performance, performanceFragment!!)
                .commitAllowingStateLoss()
        }
        selectedProduct?.let { product ->
            tv_sd_product.text = product.productName
            tv_sd_strategy.text = product.name
        }
        // Type 0 opens the product dropdown and type 1 the strategy dropdown.
        tv_sd_product.setOnClickListener(
            PickerClickListener(0, this@StrategyDetailFragment)
        )
        tv_sd_strategy.setOnClickListener(
            PickerClickListener(1, this@StrategyDetailFragment)
        )
        tv_sd_start.text = run {
            val monthOfYear = Calendar.getInstance().get(Calendar.MONTH)
            // Calendar.MONTH counts from 0, so January to March is 0 to 2; from April on the start
            // date is 1 January of this year, otherwise six months back, which falls in the
            // previous year.
            if (monthOfYear !in Calendar.JANUARY..Calendar.MARCH) {// 4-12月从年初开始
                // Offsetting by one minus the day of the year lands on day 1, for example day 100
                // plus -99.
                val dayOfYear = -Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + 1
                SimpleDateFormat("yyyy-MM-dd").format(
                    Calendar.getInstance().run { this.add(Calendar.DAY_OF_YEAR, dayOfYear); this }.time
                )
            } else {
                SimpleDateFormat("yyyy-MM-dd").format(
                    Calendar.getInstance().run { this.add(Calendar.MONTH, -6); this }.time
                )
            }
        }
        // The default end date is today.
        tv_sd_end.text = SimpleDateFormat("yyyy-MM-dd").format(
            Calendar.getInstance().time
        )
        tv_sd_start.setOnClickListener {
            // The lambda's Boolean is handed back to showDatePicker; an invalid range shows a
            // toast and sends no query.
            AppHelper.showDatePicker(requireContext(), tv_sd_start) {
                val endDate = tv_sd_end.text.toString()
                val isValidRange = isValidDateRange(it, endDate)
                if (isValidRange) {// 日期有效
                    isPickDate = true
                    queryByDate(it, endDate, true)
                } else {
                    showToast(R.string.hint_date_period_invalid)
                }
                isValidRange
            }
        }
        tv_sd_end.setOnClickListener {
            AppHelper.showDatePicker(requireContext(), tv_sd_end) {
                val startDate = tv_sd_start.text.toString()
                val isValidRange = isValidDateRange(startDate, it)
                if (isValidRange) {// 日期有效
                    isPickDate = true
                    queryByDate(startDate, it, true)
                } else {
                    showToast(R.string.hint_date_period_invalid)
                }
                isValidRange
            }
        }
    }

    /**
     * Set when a later page is requested and cleared on success or error, so loadMoreTask does not
     * ask twice.
     */
    private var isLoading = false
    /**
     * Posted after a bottom hit; it loads the next page only if the adapter reports more and no
     * request is pending.
     */
    private val loadMoreTask = Runnable {
        AppLogger.debug.e("NestedScrollView", "Scroll End!!!")
        if (adapter?.hasMore == true && !isLoading) {
            AppLogger.debug.e("NestedScrollView", "触发了请求")
            isLoading = true
            page++
            loadNextPage()
        }
    }

    /**
     * Type 1 rebuilds the names from strategyProducts on each click, so positions in the popup
     * match that list; a type other than 0 or 1 throws.
     */
    class PickerClickListener(val type: Int, val fragment: StrategyDetailFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            when (type) {
                0 -> {
                    fragment.showDropdown(fragment.tv_sd_product, fragment.productNames, true)
                }

                1 -> {
                    val strategyNames = mutableListOf<String>()
                    for (product in fragment.strategyProducts) {
                        strategyNames.add(product.name)
                    }
                    fragment.showDropdown(fragment.tv_sd_strategy, strategyNames, false)
                }

                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Rows are the details plus one loading footer while hasMore is true, or a single no-data row
     * when details is empty.
     */
    class StrategyTradeDetailAdapter(
        var context: Context,
        var details: MutableList<StrategyTradeDetail>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        companion object {
            const val TYPE_EMPTY = 0
            const val TYPE_DETAIL = 1
            const val TYPE_ADDITIONAL = 2
        }

        var strategyLabel = ""
        var itemClickListener: ItemSelectListener<StrategyTradeDetail>? = null
        var hasMore = false

        /**
         * For example, 20 details with hasMore gives 21 items, while 0 details gives 1 item
         * whatever hasMore is.
         */
        override fun getItemCount(): Int {
            return if (details.size == 0) {
                1
            } else {
                details.size + (if (hasMore) 1 else 0)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (details.size == 0) {
                TYPE_EMPTY
            } else {
                // Only the position right after the last detail is the footer, which is position
                // 20 in the example above.
                if (details.size == position) {
                    TYPE_ADDITIONAL
                } else {
                    TYPE_DETAIL
                }
            }
        }

        /**
         * Reads a color theme attribute from context and falls back to dark gray when it does not
         * resolve; the TypedArray is recycled after one read.
         */
        private fun resolveColor(
            @AttrRes attrId: Int
        ): Int {
            val typedArray = context.obtainStyledAttributes(intArrayOf(attrId))
            val color = typedArray.getColor(0, Color.DKGRAY)
            typedArray.recycle()
            return color
        }

        /**
         * Only DetailHolder gets data; the no-data row and the loading footer show their layouts
         * unchanged.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is DetailHolder -> {
                    val detail = details[position]
                    val type: TextView
                    val color: Int
                    // Type 0 is a buy tinted with up_color, and any other value is a sell tinted
                    // with down_color.
                    if (detail.type == 0) {
                        detail.let {
                            type = holder.typeView.apply {
                                text = this@StrategyTradeDetailAdapter.context.getString(R.string.buy)
                            }
                            color = resolveColor(R.attr.up_color)
                        }
                    } else {
                        detail.let {
                            type = holder.typeView.apply {
                                text = this@StrategyTradeDetailAdapter.context.getString(R.string.sell)
                            }
                            color = resolveColor(R.attr.down_color)
                        }
                    }
                    val bgColor: Int = resolveColor(R.attr.up_color)
                    type.backgroundTintList = ColorStateList.valueOf(color)
                    type.backgroundTintList = ColorStateList.valueOf(color)
                    holder.stockNameView.text = detail.stockName
                    holder.strategyNameView.text = strategyLabel
                    holder.stockNameView.text = detail.stockName
                    holder.timeView.text = detail.time
                    // The price is formatted to two decimals with the yuan sign as suffix.
                    holder.priceView.text = "${detail.price.toFixed(2)}元"
                    // The click hands the bound detail and its position to itemClickListener.
                    holder.itemView.setOnClickListener {
                        itemClickListener?.onItemSelected(
                            holder,
                            detail,
                            position
                        )
                    }
                }
            }
        }

        /**
         * The loading footer reuses EmptyHolder, so it needs no binding; an unknown type falls
         * back to a detail row.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_EMPTY -> {
                    EmptyHolder(
                        LayoutInflater.from(context).inflate(
                            R.layout.item_no_data,
                            parent,
                            false
                        )
                    )
                }

                TYPE_DETAIL -> {
                    DetailHolder(
                        LayoutInflater.from(context).inflate(
                            R.layout.item_strategy_trade_detail,
                            parent,
                            false
                        )
                    )
                }

                TYPE_ADDITIONAL -> {
                    EmptyHolder(
                        LayoutInflater.from(context).inflate(
                            R.layout.item_loading_more,
                            parent,
                            false
                        )
                    )
                }

                else -> {
                    DetailHolder(
                        LayoutInflater.from(context).inflate(
                            R.layout.item_strategy_trade_detail,
                            parent,
                            false
                        )
                    )
                }
            }
        }

        class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * Looks the row's views up once per holder instead of on every bind.
         */
        class DetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val typeView: TextView = itemView.findViewById(R.id.tv_std_type)
            val strategyNameView: TextView = itemView.findViewById(R.id.tv_std_strategy_name)
            val stockNameView: TextView = itemView.findViewById(R.id.tv_std_stock_name)
            val timeView: TextView = itemView.findViewById(R.id.tv_std_time)
            val priceView: TextView = itemView.findViewById(R.id.tv_std_stock_price)
            val stockAmountView: TextView = itemView.findViewById(R.id.tv_std_stock_amount)
        }
    }

    /**
     * Layout that holds the synthetic views used throughout this fragment.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_strategy_detail
    }

    companion object {
        private const val DEFAULT_CODE = 0
    }
}
