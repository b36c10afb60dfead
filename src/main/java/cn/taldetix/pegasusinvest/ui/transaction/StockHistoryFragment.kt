/*
 * Shows the trading history of one stock on a screen that combines a K-line chart, a per-strategy
 * return summary and a paged list of trade details, filtered by product, strategy and date range.
 * User input (stock code search, product and strategy dropdowns, period radio buttons, date
 * fields) updates the fragment's selection fields and then calls queryHistory, which asks the
 * activity-scoped view models for data. The observers registered in observeViewModel write the
 * answers back into the adapters and views. Paging state is shared between queryHistory, the
 * scroll listeners and the history observer through pageNum and loadingMore, while delayed
 * SearchScrollTask runnables do the debounced searching and loading and are cancelled in
 * onDestroy.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lighthorse.tmzt.R
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.api.QuoteApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.InvestProduct
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.StrategyStatistics
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.data.model.TradeDetail
import cn.taldetix.pegasusinvest.data.model.TransactionBean
import cn.taldetix.pegasusinvest.data.util.QuoteViewModelFactory
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.data.util.Status
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.LinearLayoutColorDivider
import cn.taldetix.pegasusinvest.ui.base.callback.RecyclerOnScrollListener
import cn.taldetix.pegasusinvest.ui.base.widget.CustomNestedScrollView
import cn.taldetix.pegasusinvest.ui.base.widget.CustomRecyclerView
import cn.taldetix.pegasusinvest.ui.base.widget.DropdownPopWindow
import cn.taldetix.pegasusinvest.ui.base.widget.KLineChartView
import cn.taldetix.pegasusinvest.ui.base.widget.SearchDropDownWindow
import cn.taldetix.pegasusinvest.ui.investment.ProductViewModel
import app.ui.callbacks.ItemSelectListener
import app.ui.transaction.listeners.StockHistoryDismissListener
import app.network.api.RetrofitClient
import app.ext.formatCode
import app.ext.toPercent
import app.network.api.formatPrice
import app.ext.toFixed
import app.ext.round
import app.common.AppHelper
import app.common.AppLogger
import app.common.DateUtils
import app.common.ResourceUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

/**
 * 历史成交
 */
class StockHistoryFragment : BaseFragment(), SearchDropDownWindow.SearchAdapter.ItemClickListener {

    /**
     * 成交明细的适配器
     */
    internal var tradeDetailAdapter: TradeDetailAdapter? = null

    /**
     * 搜索股票结果的适配器
     */
    internal var searchAdapter: SearchAdapter? = null

    /**
     * 策略绩效的适配器
     */
    private var statisticsAdapter: StatisticsAdapter? = null

    /**
     * 先选中的股票
     */
    var symbol: Symbol? = null

    /**
     * 从策略详情跳转过来传入的策略产品，表示选中
     */
    private var strategyProduct: StrategyProduct? = null

    /**
     * 是否加载更多数据中
     */
    internal var loadingMore = false

    /**
     * 有无到过前台
     */
    private var hasResumed = false

    /**
     * 历史成交是否已经显示
     */
    internal var contentShown = false

    /**
     * NestedScrollView 是否在滚动中
     */
    internal var scrolling = false

    /** 结果数据列表 */
    private val tradeDetails = mutableListOf<TradeDetail>()

    /** 即将请求第几页 */
    internal var pageNum = 1

    /** 产品列表 */
    internal var products = mutableListOf<InvestProduct>()

    /** 策略列表 */
    internal var strategyProducts = mutableListOf<StrategyProduct>()

    /** 当前选择的产品 */
    private var productName = ""

    /** 当前选择的产品 RealName */
    private var productRealName = ""

    /** 当前选择的策略id */
    private var strategyId = ""

    /** 外部传入，是否从成交或策略详情进入 */
    private var fromTransaction = false

    /**
     * 股票代码输入框是否正在编辑值,接口查询
     * 1: 正在编辑  2： 编辑完成  3: 程序设置
     * */
    internal var codeEditState = 2

    /** 当前关键字 */
    internal var keyWord = ""

    /** 新搜索股票UI，是否使用下拉模式 */
    private val useDropDown = true

    /** 搜索股票下拉列表弹出窗口 */
    private var searchWindow: SearchDropDownWindow? = null

    /** 搜索结果是否在显示 */
    internal val searchListVisible: Boolean
        get() = searchWindow?.isShowing == true || view?.findViewById<View>(R.id.rv_history_search_list)?.visibility == View.VISIBLE

    /**
     * Scoped to the activity, so any fragment of the same activity that asks for this view model
     * type gets the same instance and its LiveData; it is created on first access, which needs the
     * fragment to be attached.
     */
    internal val historyViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            ViewModelFactory(
                ApiHelperImpl(RetrofitClient.apiService)
            )
        ).get(StockHistoryViewModel::class.java)
    }

    /**
     * Supplies the product list observed in observeViewModel; onResume requests it again as long
     * as products is still empty.
     */
    private val productViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            ViewModelFactory(
                ApiHelperImpl(RetrofitClient.apiService)
            )
        ).get(ProductViewModel::class.java)
    }

    /**
     * Built on the quote API client rather than the main one; queryHistory only calls it when
     * ServerManager reports remote as disabled.
     */
    private val klineViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            QuoteViewModelFactory(
                QuoteApiHelperImpl(RetrofitClient.quoteApiService)
            )
        ).get(KLineViewModel::class.java)
    }


    //搜索股票的任务
    private val searchCodeTask = SearchScrollTask(2, this)

    //重新搜索股票的任务
    private val reloadTask = SearchScrollTask(3, this)

    // 加载更多的任务
    private val loadMoreTask = SearchScrollTask(0, this)

    // scroll结束监听任务
    private val scrollTask = SearchScrollTask(1, this)


    /**
     * Reads the optional launch arguments: a strategy product, a preselected Symbol and the entry
     * point. The casts throw if a present key holds another type.
     */
    override fun handleArguments(args: Bundle?) {
        args?.let {
            if (args.containsKey("data_object")) {
                strategyProduct = args.getSerializable("data_object") as StrategyProduct
                // productName is seeded from the strategy product so a statistics click can pass
                // it on before any product has been picked.
                productName = strategyProduct?.productName ?: ""
            }
            if (args.containsKey("data_symbol")) {
                symbol = args.getSerializable("data_symbol") as Symbol
            }
            if (args.containsKey("key_from")) {
                val from = args.getString("key_from")
                // Only the two listed values set fromTransaction; any other value, including null,
                // clears it. fromTransaction later stops a statistics row click from opening a
                // further screen.
                fromTransaction = when(from) {
                    "from_transaction", "from_strategy_detail" -> true
                    else -> false
                }
            }
        }
    }

    override fun initListeners() {

    }

    override fun initData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_stock_history
    }

    /**
     * Observers use the fragment as lifecycle owner, so updates arrive only while it is started
     * and stop when it is destroyed.
     */
    override fun observeViewModel() {
        historyViewModel.stockHistoryResult.observe(this, { resp ->
            when (resp.status) {
                Status.SUCCESS -> {
                    // Also replaces the no-data hint that initViews shows when no symbol was
                    // passed in.
                    showContent()
                    // the page has arrived: list-end and scroll-end loading may ask for the next one
                    loadingMore = false
                    // A response carries statistics, pagination and orders. hasMore stays true
                    // while rows remain beyond the pages asked for: total 75 with page size 30
                    // gives true at page 2 (75 > 60) and false at page 3 (75 > 90).
                    resp.data?.let { info ->
                        // 更新统计info
                        info.statisticsList?.let { statistics ->
                            statisticsAdapter?.statistics?.clear()
                            // Statistics are replaced wholesale, not paged; a response without
                            // statisticsList leaves the previous rows in place.
                            statisticsAdapter?.statistics?.addAll(statistics)
                            statisticsAdapter?.notifyDataSetChanged()
                        }

                        //更新是否有更多数据
                        info.meta?.pagination?.let { page ->
                            tradeDetailAdapter?.hasMore = page.total > page.pageSize * page.pageNum
                        }

                        // 更新成交info
                        tradeDetailAdapter?.productName =
                            requireView().findViewById<TextView>(R.id.tv_sh_product).text.toString()
                        // tradeDetails only buffers the current response. Before the first page
                        // arrives it is the adapter's own list, which is why page 1 hands the
                        // adapter a copy: clearing the buffer on the next response must not empty
                        // what is on screen.
                        tradeDetails.clear()
                        info.orderList?.let { list ->
                            tradeDetails.addAll(list)
                        }
                        // pageNum is the page that was requested (set to 1 by queryHistory or
                        // incremented by onLoadMore), so 1 replaces the rows and any higher page
                        // appends to the adapter's copy.
                        if (pageNum == 1) {
                            tradeDetailAdapter?.details = tradeDetails.toMutableList()
                            tradeDetailAdapter?.notifyDataSetChanged()
                        } else {
                            tradeDetailAdapter?.details?.addAll(tradeDetails)
                            tradeDetailAdapter?.notifyDataSetChanged()
                        }
                    }
                }
                Status.ERROR -> {
                    loadingMore = false
                    // A failed later page is asked for again at the next scroll to the end.
                    if (pageNum > 1) pageNum--
                    showError(resp.code, resp.message)
                }
                Status.LOADING -> {

                }
            }
        })

        // 产品列表
        productViewModel.productListLiveData.observe(this, { resp ->
            when (resp.status) {
                // A success with a null list changes nothing; an empty list hides the product
                // selector and shows the no-product hint instead.
                Status.SUCCESS -> {
                    resp.data?.let { list ->
                        if (list.isNotEmpty()) {
                            // Runs only on the first non-empty list, while products still holds
                            // nothing, so a product preselected from the launch arguments gets its
                            // strategies fetched once. This depends on products being replaced
                            // only at the end of this block.
                            if (products.isEmpty() && productRealName != "") {
                                historyViewModel.queryProductStrategy(productRealName)
                            }
                            // When the current product is not in the list, the first product
                            // becomes the selection, the strategy label resets to all, and both
                            // history from page 1 and that product's strategies are requested.
                            if (list.firstOrNull { p -> p.productName == productRealName } == null) {
                                requireView().findViewById<TextView>(R.id.tv_sh_product).text = list[0].name
                                requireView().findViewById<TextView>(R.id.tv_sh_strategy).text = getString(R.string.all_strategy)
                                strategyProducts.clear()
                                productName = list[0].name
                                productRealName = list[0].productName
                                strategyId = ""
                                pageNum = 1
                                queryHistory()
                                historyViewModel.queryProductStrategy(productRealName)
                            }

                            requireView().findViewById<Group>(R.id.group_has_product).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_sh_no_product).visibility = View.GONE
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_sh_strategy).text = getString(R.string.all_strategy)
                            strategyProducts.clear()
                            requireView().findViewById<Group>(R.id.group_has_product).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.tv_sh_no_product).visibility = View.VISIBLE
                        }

                        // Replaced only after the checks above, which read the old contents.
                        products.clear()
                        products.addAll(list)
                    }
                }
                Status.ERROR -> {
                }
                Status.LOADING -> {
                }
            }
        })

        // 策略列表
        historyViewModel.strategyProductsResult.observe(this, { resp ->
            when (resp.status) {
                // An empty strategy list is ignored, so the previous strategies stay until a
                // non-empty list arrives; the paths that switch product clear strategyProducts
                // themselves first.
                Status.SUCCESS -> {
                    resp.data?.let { list ->
                        if (list.isNotEmpty()) {
                            strategyProducts.clear()
                            strategyProducts.addAll(list)
                        }
                    }
                }
                Status.ERROR -> {
                }
                Status.LOADING -> {
                }
            }
        })

        // k线数据
        historyViewModel.kLineResult.observe(this, { resp ->
            when (resp.status) {
                // Puts the stock name and formatted code into the stock label, feeds the bars to
                // the chart, then hides the cross line and forces a redraw.
                Status.SUCCESS -> {
                    showContent()
                    resp.data?.let { kLineResult ->
                        val stockName = kLineResult.name + " " + formatCode(kLineResult.symbol)
                        requireView().findViewById<TextView>(R.id.tv_sh_stock).text = stockName
                        kLineResult.klineList?.let {
                            requireView().findViewById<KLineChartView>(R.id.kline_chart).setKLineData(it)
                        }
                        requireView().findViewById<KLineChartView>(R.id.kline_chart).apply {
                            crossLineVisible = false
                            invalidate()
                        }
                    }
                }
                Status.ERROR -> {
                    showError(resp.code, resp.message)
                }
                Status.LOADING -> {
                }
            }
        })

        // 搜索结果, 使用下拉列表
        historyViewModel.symbolsResult.observe(this, { resp ->
            resp?.apply {
                // Each success rebuilds the dropdown: the previous window is dismissed first so
                // only one is showing, and the new one is sized to the code field's width and
                // anchored below it.
                when (resp.status) {
                    Status.SUCCESS -> {
                        resp.data?.let { list ->
                            if (useDropDown) {
                                // Returns without showing anything when the view is already gone,
                                // since the fragment's observer can outlive its view.
                                val etCode = view?.findViewById<EditText>(R.id.et_sh_code) ?: return@let
                                val window = searchWindow
                                window?. dismiss()
                                searchWindow = SearchDropDownWindow(requireContext(), list, keyWord)
                                searchWindow?.adapter?.itemClickListener = this@StockHistoryFragment
                                searchWindow?.setBackgroundDrawable(requireContext().getDrawable(R.drawable.bg_frame_gray_4dp))
                                searchWindow?.width = etCode.width
                                // The dismiss listener receives the fragment and the codes of this
                                // result, with a null code turned into an empty string.
                                searchWindow?.setOnDismissListener(StockHistoryDismissListener(this@StockHistoryFragment, list.map { it.code ?: "" }))

                                // The dp offset is rounded to pixels by adding 0.5 before
                                // truncating: 2 dp at density 2.75 is 5.5, plus 0.5 gives 6.
                                searchWindow?.showAsDropDown(etCode, 0, (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, requireContext().resources.displayMetrics) + 0.5).toInt())
                            } else {
                                val height = if (list.size >= 8) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, requireContext().resources.displayMetrics) + 0.5).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
                                requireView().findViewById<CustomRecyclerView>(R.id.rv_history_search_list).layoutParams.height = height
                                requireView().findViewById<CustomRecyclerView>(R.id.rv_history_search_list).visibility = View.VISIBLE
                                searchAdapter?.symbols = list.toMutableList()
                                searchAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    Status.ERROR -> {
                        // An error with code 888 only hides the search list; any other error is
                        // shown to the user.
                        if (resp.code != 888) {
                            showError(resp.code, resp.message)
                        } else {
                            hideSearchList()
                        }
                    }
                    Status.LOADING -> {
                    }
                }
            }
        })

        // k线数据
        klineViewModel.kLineData.observe(this, { resp ->
            when (resp.status) {
                // Builds trade rows from the K-line bars: for each bar a random number 0 to 9
                // decides the rows. 0, 3 and 6 add a type 1 row of 500 and a type 0 row of 600; 1
                // and 4 add one type 1 row of 300; 2 and 5 add one type 0 row of 400; 7 to 9 add
                // nothing. Each row uses the bar's close rounded to two places and a fixed time on
                // the bar's date.
                Status.SUCCESS -> {
                    resp.data?.let { data ->
                        // 模拟成交数据
                        val tradeList = arrayListOf<TradeDetail>()
                        val random = Random()
                        for (item in data) {
                            val num = random.nextInt(10)
                            if (num < 7) {
                                when (num % 3) {
                                    0 -> {
                                        tradeList.add(TradeDetail(1, null, "123", "", "", "", "", "", "abc",
                                                item.date + " 09:34:56", 500, round(item.close, 2).toString()))
                                        tradeList.add(TradeDetail(0, null, "123", "", "", "", "", "", "abc",
                                                item.date + " 09:34:56", 600, round(item.close, 2).toString()))
                                    }
                                    1 -> {
                                        tradeList.add(TradeDetail(1, null, "123", "", "", "", "", "", "abc",
                                                item.date + " 09:34:56", 300, round(item.close, 2).toString()))
                                    }
                                    else -> {
                                        tradeList.add(TradeDetail(0, null, "123", "", "", "", "", "", "abc",
                                                item.date + " 09:34:56", 400, round(item.close, 2).toString()))
                                    }
                                }
                            }
                        }

                        // 对k线日期转对应日期的成交列表
                        for (detail in tradeList) {
                            // Each row's time is cut back to its yyyy-MM-dd date and the row is
                            // attached as a TransactionBean to each bar with that date, creating
                            // the bar's record list when it is null. A time that fails to parse is
                            // printed and leaves date empty.
                            val time = detail.time
                            val sdfTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            val sdfDate = SimpleDateFormat("yyyy-MM-dd")
                            var date = ""
                            if (!TextUtils.isEmpty(time)) {
                                try {
                                    val d = sdfTime.parse(time)
                                    date = sdfDate.format(d.time)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            for (item in data) {
                                if (item.date == date) {
                                    val list = item.record ?: arrayListOf()
                                    list.add(TransactionBean(detail.type, formatPrice(detail.price)))
                                    item.record = list
                                }
                            }
                        }

                        // The chart gets the bars with their attached records, and the trade list
                        // is replaced by the generated rows regardless of pageNum or hasMore.
                        requireView().findViewById<KLineChartView>(R.id.kline_chart).setKLineData(data)
                        tradeDetailAdapter?.details = tradeList
                        tradeDetailAdapter?.notifyDataSetChanged()
                    }
                }
                Status.ERROR -> {
                    showError(resp.code, resp.message)
                }
                Status.LOADING -> {
                }
            }
        })
    }

    /**
     * Called by the search dropdown when a result is picked; a result with an empty symbol is
     * ignored. An existing Symbol is updated in place rather than replaced, and the code field is
     * filled while codeEditState is 3, which returns to 2 after one second.
     */
    override fun onItemClick(symbol: Symbol, position: Int) {
        if (symbol.symbol.isNotEmpty()) {
            // 隐藏列表
            if (useDropDown) searchWindow?.dismiss()
            codeEditState = 3
            if (this.symbol == null) {
                this.symbol = symbol
            } else {
                this.symbol?.code = symbol.code
                this.symbol?.symbol = symbol.symbol
                this.symbol?.name = symbol.name
            }
            pageNum = 1
            requireView().findViewById<EditText>(R.id.et_sh_code).setText(symbol.code)
            requireView().findViewById<EditText>(R.id.et_sh_code).setSelection(symbol.code?.length ?: 0)
            postDelayed(Runnable { codeEditState = 2 }, 1000)
        }
    }

    /**
     * Wires the views: symbol and strategy labels from the fields handleArguments set, the three
     * lists with their adapters, scroll, click and text listeners, the date fields and the period
     * radio group.
     */
    override fun initViews(view: View?) {
        symbol?.let { symbol ->
            if (symbol.symbol.isNotEmpty()) {
                // A preselected symbol fills the code field from code; codeEditState stays 3 for
                // three seconds here, longer than the one second used after a pick.
                codeEditState = 3
                val code = formatCode(symbol.symbol)
                requireView().findViewById<EditText>(R.id.et_sh_code).setText(code)
                requireView().findViewById<EditText>(R.id.et_sh_code).setSelection(code.length)
                postDelayed(Runnable { codeEditState = 2 }, 1000 * 3)
            }
            requireView().findViewById<TextView>(R.id.tv_sh_stock).text = symbol.name
        }
        // Without a symbol the history group stays hidden behind the no-data text until a query
        // succeeds and calls showContent.
        if (symbol == null) {
            requireView().findViewById<Group>(R.id.group_stock_history).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_sh_no_data).visibility = View.VISIBLE
        } else {
            showContent()
        }
        //超出最大宽度时限制宽度
        val maxWidth = resources.getDimension(R.dimen.max_search_width)
        // AppHelper.searchWidth is compared with and clamped to the maximum search width, and the
        // input is narrowed to match.
        if (AppHelper.searchWidth > maxWidth) {
            requireView().findViewById<EditText>(R.id.et_sh_code).layoutParams.width = maxWidth.toInt()
            AppHelper.searchWidth = maxWidth
        }

        // A strategy product from the launch arguments preselects its product and strategy;
        // otherwise both labels read all.
        if (strategyProduct == null) {
            requireView().findViewById<TextView>(R.id.tv_sh_product).text = getString(R.string.all_product)
            requireView().findViewById<TextView>(R.id.tv_sh_strategy).text = getString(R.string.all_strategy)
        } else {
            strategyProduct?.let { product ->
                productRealName = product.productRealName
                strategyId = product.id.toString()
                requireView().findViewById<TextView>(R.id.tv_sh_product).text = product.productName
                requireView().findViewById<TextView>(R.id.tv_sh_strategy).text = product.name
            }
        }

        // The MA labels show placeholders until the chart reports values through the callback set
        // further down.
        requireView().findViewById<TextView>(R.id.tv_sh_index_ma5).text = "MA5:--"
        requireView().findViewById<TextView>(R.id.tv_sh_index_ma10).text = "MA10:--"
        requireView().findViewById<TextView>(R.id.tv_sh_index_ma20).text = "MA20:--"
        // 成交明细列表
        requireView().findViewById<RecyclerView>(R.id.rv_sh_detail).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(LinearLayoutColorDivider(requireContext(), R.attr.list_divider, R.dimen.divider_height, RecyclerView.VERTICAL))
            // The adapter starts out holding tradeDetails itself; the history observer later swaps
            // in copies.
            tradeDetailAdapter = TradeDetailAdapter(requireContext(), tradeDetails).apply {
                itemClickListener = TradeDetailItemListener()
            }
            adapter = tradeDetailAdapter

            // At the end of the list a further page is requested only when the last response said
            // more rows exist. pageNum is advanced first so the observer appends the result, and
            // reset = false keeps queryHistory from setting it back to 1.
            addOnScrollListener(object : RecyclerOnScrollListener() {
                override fun onLoadMore(currentView: View) {
                    // load more
                    tradeDetailAdapter?.let {
                        if (it.hasMore) {
                            loadingMore = true
                            pageNum++
                            queryHistory(reset = false)
                        }
                    }
                }
            })
        }

        // 搜索列表
        requireView().findViewById<CustomRecyclerView>(R.id.rv_history_search_list).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(LinearLayoutColorDivider(requireContext(), R.attr.list_divider, R.dimen.divider_height, RecyclerView.VERTICAL))
            // Picks from this inline list follow the same steps as onItemClick and then hide the
            // list.
            searchAdapter = SearchAdapter(requireContext(), arrayListOf(), "").apply {
                clickListener = object : SearchAdapter.OnSymbolClickListener {
                    override fun onSymbolClick(symbol: Symbol, position: Int) {
                        if (symbol.symbol.isNotEmpty()) {
                            codeEditState = 3
                            if (this@StockHistoryFragment.symbol == null) {
                                this@StockHistoryFragment.symbol = symbol
                            } else {
                                this@StockHistoryFragment.symbol?.code = symbol.code
                                this@StockHistoryFragment.symbol?.symbol = symbol.symbol
                                this@StockHistoryFragment.symbol?.name = symbol.name
                            }
                            pageNum = 1
                            requireView().findViewById<EditText>(R.id.et_sh_code).setText(symbol.code)
                            requireView().findViewById<EditText>(R.id.et_sh_code).setSelection(symbol.code?.length ?: 0)
                            this@StockHistoryFragment.postDelayed(Runnable { codeEditState = 2 }, 1000)
                        }
                        hideSearchList()
                    }
                }
            }
            adapter = searchAdapter
        }

        // 绩效
        requireView().findViewById<RecyclerView>(R.id.rv_sh_statics).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // A statistic row opens a strategy screen only when canPerformAction allows it and
            // this fragment was not itself opened from a transaction or strategy detail.
            statisticsAdapter = StatisticsAdapter(requireContext(), arrayListOf()).apply {
                clickListener = object : StatisticsAdapter.OnStatisticsClickListener {
                    override fun onStatisticsClick(item: StrategyProduct) {
                        if (canPerformAction() && !fromTransaction) {
                            // The item built by the adapter carries no product names, so the
                            // current selection is copied in before it is passed on.
                            item.productName = productName
                            item.productRealName = productRealName
                            if (tradeDetailAdapter != null) {
                                // AppHelper.strategyProducts is refilled with this fragment's
                                // strategy list; the null check only tests that initViews has
                                // built the detail adapter.
                                AppHelper.strategyProducts.clear()
                                AppHelper.strategyProducts.addAll(strategyProducts)
                            }

                            // The bundle uses the same keys handleArguments reads, with key_from
                            // set to one of the two values that turn fromTransaction on.
                            var bundle = Bundle()
                            bundle.putSerializable("data_object", item)
                            bundle.putString("key_from", "from_transaction")
                            bundle.putSerializable("data_symbol", symbol)
                            FunctionActivity.launchWithFlag(requireContext(), 10, bundle)
                        }
                    }
                }
            }
            adapter = statisticsAdapter
        }

        // PickerClickListener is given an index: 3 on the root, 0 on the product label, 1 on the
        // strategy label and 2 on the landscape icon.
        view?.findViewById<ConstraintLayout>(R.id.cl_sh_root)?.setOnClickListener(PickerClickListener(3, this))
        requireView().findViewById<CustomNestedScrollView>(R.id.nsv_stock_history).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {

            // Scroll handling is debounced: each change cancels and reposts scrollTask for 300 ms,
            // and reaching the exact bottom cancels and reposts loadMoreTask for 200 ms, so a
            // burst of events leaves one pending run of each.
            override fun onScrollChange(scrollView: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                val lastChild = scrollView!!.getChildAt(scrollView.childCount - 1)
                // diff is how far the last child extends below the visible area: a last child
                // bottom of 2400 with view height 1800 and scrollY 600 gives 0, the bottom; a
                // positive value means more content below.
                val diff = lastChild.bottom - (scrollView.height + scrollY)
                scrolling = true
                AppLogger.debug.write("History_log","isScrolling==$scrolling")
                if (diff == 0) {
                    // 滑到底部
                    AppLogger.debug.write("NestedScrollView", "NestedScrollView==滑到了底部")
                    removeCallback(loadMoreTask)
                    postDelayed(loadMoreTask, 200)
                }

                removeCallback(scrollTask)
                postDelayed(scrollTask, 300)
            }
        })

        // The initial range is the last seven days; the period check further down usually replaces
        // it through periodCheckListener.
        requireView().findViewById<TextView>(R.id.tv_sh_start).text = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -7) }.time)
        requireView().findViewById<TextView>(R.id.tv_sh_end).text = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time)
        requireView().findViewById<TextView>(R.id.tv_sh_start).setOnClickListener(StartDateClickListener(this@StockHistoryFragment))

        requireView().findViewById<TextView>(R.id.tv_sh_end).setOnClickListener(EndDateClickListener(this@StockHistoryFragment))

        requireView().findViewById<EditText>(R.id.et_sh_code).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Each edit, while the field is enabled, restarts a 10 ms delay before
                // searchCodeTask runs, so setText calls made from code post it as well.
                override fun afterTextChanged(s: Editable?) {
                    if (s != null && isEnabled) {
                        // 发起新的搜索
                        this@StockHistoryFragment.removeCallback(searchCodeTask)
                        this@StockHistoryFragment.postDelayed(searchCodeTask, 10)
                    }
                }
            })
        }

        // The listener is attached before check() so the initial selection already reaches
        // periodCheckListener.
        requireView().findViewById<RadioGroup>(R.id.rg_sh_period).setOnCheckedChangeListener(periodCheckListener)
        val month = Calendar.getInstance().get(Calendar.MONTH)
        // Calendar.MONTH is zero-based, so 0..2 covers the first three months, where the six-month
        // range is preselected; in any later month the current year is preselected.
        val checkId = if (month in 0..2) R.id.rb_sh_6month else R.id.rb_sh_year
        requireView().findViewById<RadioGroup>(R.id.rg_sh_period).check(checkId)
        requireView().findViewById<TextView>(R.id.tv_sh_product).setOnClickListener(PickerClickListener(0, this))
        requireView().findViewById<TextView>(R.id.tv_sh_strategy).setOnClickListener(PickerClickListener(1, this))

        // The chart reports moving-average values as strings, and they replace the placeholders
        // set above.
        requireView().findViewById<KLineChartView>(R.id.kline_chart).setUpdateMaCallback(object : KLineChartView.MaCallback {
            override fun onMaValues(ma5: String, ma10: String, ma20: String) {
                requireView().findViewById<TextView>(R.id.tv_sh_index_ma5).text = "MA5:$ma5"
                requireView().findViewById<TextView>(R.id.tv_sh_index_ma10).text = "MA10:$ma10"
                requireView().findViewById<TextView>(R.id.tv_sh_index_ma20).text = "MA20:$ma20"
            }
        })

        requireView().findViewById<ImageView>(R.id.iv_sh_landscape).setOnClickListener(PickerClickListener(2, this))
    }

    /**
     * 条件选择事件
     */
    private val periodCheckListener = RadioGroup.OnCheckedChangeListener { group, checkedId ->
        val start = requireView().findViewById<TextView>(R.id.tv_sh_start).text.toString()
        val end = requireView().findViewById<TextView>(R.id.tv_sh_end).text.toString()
        val now = DateUtils.formatNow("yyyy-MM-dd")
        // Maps the checked button to a start date; any other id, including the -1 that clearCheck
        // reports, yields an empty string and no query.
        val startDate = when (checkedId) {
            R.id.rb_sh_month -> DateUtils.formatMonthsAgo(1)
            R.id.rb_sh_3month -> DateUtils.formatMonthsAgo(3)
            R.id.rb_sh_6month -> DateUtils.formatMonthsAgo(6)
            R.id.rb_sh_year -> {
                // The year button means year to date: DAY_OF_YEAR is 1-based, so on day 45 the
                // offset is -44, which lands on the first day of the year.
                val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                DateUtils.formatDaysFromNow(-day + 1)
            }
            else -> ""
        }
        // Queries only when the shown range actually changes, so re-checking a button whose range
        // is already displayed does nothing.
        if (startDate != "" && (start != startDate || end != now)) {
            requireView().findViewById<TextView>(R.id.tv_sh_start).text = startDate
            requireView().findViewById<TextView>(R.id.tv_sh_end).text = now
            queryHistory(startDate, now)
        }
    }

    /**
     * On each resume the title is set when hosted by MainActivity, history is queried again
     * without reset while still on page 1, and products are fetched until a list has been stored.
     */
    override fun onResume() {
        super.onResume()
        (requireActivity() as? MainActivity)?.apply {
            setTitleText(getString(R.string.tab_stock_history_title))
        }
        if (!hasResumed) {
            hasResumed = true
        }
        if (pageNum == 1) {
            queryHistory(reset = false)
        }

        if (products.isEmpty()) {
            productViewModel.queryProductList()
        }
    }

    /**
     * 停止所有异步任务
     */
    override fun onDestroy() {
        // Pending debounced tasks are removed so none of them runs after the fragment is
        // destroyed.
        removeCallback(searchCodeTask)
        removeCallback(reloadTask)
        removeCallback(loadMoreTask)
        removeCallback(scrollTask)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 显示筛选弹窗
     */
    internal fun showDropdown(tv: TextView, data: List<String>, product: Boolean) {
        // Items are shown in data order, so a product pick at position n reads products[n] and
        // data must follow that order. For strategies, position 0 is the all entry and position n
        // maps to strategyProducts[n - 1].
        var dropdown = DropdownPopWindow(requireContext(), data, tv.text.toString())
        dropdown.apply {
            selectListener = object : ItemSelectListener<String> {
                override fun onItemSelected(holder: RecyclerView.ViewHolder?, item: String, position: Int) {
                    // Picking the item already shown changes nothing and sends no query.
                    if (tv.text.toString() != item) {
                        tv.text = item
                        // Changing product resets the strategy to all, clears the old strategies,
                        // requests the new product's strategies and queries history from page 1.
                        if (product) {
                            productName = products[position].name
                            productRealName = products[position].productName
                            requireView().findViewById<TextView>(R.id.tv_sh_strategy).text = getString(R.string.all_strategy)
                            strategyId = ""
                            // reset
                            strategyProducts.clear()
                            loadStrategiesForProduct()
                            queryHistory()
                        } else {
                            strategyId = if (position == 0) "" else strategyProducts[position - 1].id.toString()
                            queryHistory()
                        }
                    }
                }
            }
        }
        dropdown.setBackgroundDrawable(requireContext().getDrawable(R.drawable.bg_round_fill_8dp))
        // The popup is 15 dp wider than the label, converted to pixels with the same add-0.5
        // rounding as the search offset.
        dropdown.width = tv.width + (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, requireContext().resources.displayMetrics) + 0.5).toInt()
        dropdown.showAsDropDown(tv)
    }

    /**
     * 查询历史
     */
    internal fun queryHistory(start: String = "", end: String = "", reset: Boolean = true) {
        // An empty start or end falls back to the dates shown in the fields; the period listener
        // passes both explicitly, while the dropdown passes neither. Nothing is requested without
        // a symbol. Pages hold 30 rows, and the load-more and onResume paths pass reset = false to
        // keep pageNum.
        var newStart = start
        var newEnd = end
        val symbol = this.symbol ?: return
        if (newStart == "") {
            newStart = requireView().findViewById<TextView>(R.id.tv_sh_start).text.toString()
        }
        if (newEnd == "") {
            newEnd = requireView().findViewById<TextView>(R.id.tv_sh_end).text.toString()
        }
        // 重置时从第一页加载
        if (reset) {
            pageNum = 1
        }
        if (historyViewModel != null) {
            historyViewModel.queryStockHistoryInfo(symbol.symbol, productRealName, strategyId, newStart, newEnd, pageNum, 30)

            // When remote is disabled the chart is fed from the quote service as well, with the
            // stock type picked by code prefix: 300750 starts with 30 and gets 1008, and a code
            // matching none of 00, 30 and 68 gets 1.
            if (!ServerManager.isRemoteEnable()) {
                val stockType = when {
                    symbol.symbol.startsWith("00") -> 1001
                    symbol.symbol.startsWith("30") -> 1008
                    symbol.symbol.startsWith("68") -> 7
                    else -> 1
                }
                val code = formatCode(symbol.symbol)

                klineViewModel.queryKLineData(newStart, newEnd, stockType, code, kLineType = 10, weight = 1)
            }
            // 隐藏键盘
            val activity = requireActivity()
            // The keyboard is hidden only when the decor view exists and is attached to a window,
            // since hiding needs its window token.
            val decorView = activity.window.peekDecorView()
            if (decorView != null && decorView.windowToken != null) {
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(decorView.windowToken, 0)
            }
        } else {
            postDelayed(Runnable { queryHistory(start, end, reset) }, 1000)
        }
    }

    /**
     * 显示内容
     */
    internal fun showContent() {
        // contentShown records that the history group has been made visible at least once.
        requireView().findViewById<Group>(R.id.group_stock_history).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_sh_no_data).visibility = View.GONE
        contentShown = true
    }

    /**
     * 隐藏搜索股票展示的列表
     */
    internal fun hideSearchList() {
        // Hides both search UIs, the inline list and the dropdown window, whichever is in use.
        requireView().findViewById<CustomRecyclerView>(R.id.rv_history_search_list).visibility = View.GONE
        searchWindow?.dismiss()
    }

    /**
     * 检查起止时间范围
     */
    internal fun isDateRangeValid(start: String, end: String): Boolean {
        // Dates lose their dashes and become eight-digit numbers whose numeric order matches
        // calendar order; equal dates count as valid, and text that is not all digits after
        // removing dashes throws NumberFormatException.
        return start.replace("-", "").toLong() <= end.replace("-", "").toLong()
    }

    /**
     * 重置月份选择
     */
    internal fun resetPeriodRadio() {
        // The listener is detached around clearCheck so clearing never reaches
        // periodCheckListener, then reattached for later user choices.
        requireView().findViewById<RadioGroup>(R.id.rg_sh_period).apply {
            setOnCheckedChangeListener(null)
            clearCheck()
            setOnCheckedChangeListener(periodCheckListener)
        }
    }

    /**
     * 响应成交跳转，直接拿到成交对象
     */
    fun applyTradeDetail(detail: TradeDetail) {
        // Before the fragment has resumed, the call is retried every 500 ms. Only the retry that
        // saw hasResumed true before reapplying issues queryHistory; a direct call on a resumed
        // fragment sets the selection and labels but sends no query itself.
        if (hasResumed) {
            // A new Symbol object replaces any previous one, unlike the in-place update in
            // onItemClick.
            symbol = Symbol(0, detail.stockName, detail.symbol)
            productRealName = detail.productName
            strategyId = detail.strId

            if (!detail.strName.isBlank()) {
                requireView().findViewById<TextView>(R.id.tv_sh_strategy).text = detail.strName
            }
            if (detail.symbol.isNotEmpty()) {
                codeEditState = 3
                val code = formatCode(detail.symbol)
                requireView().findViewById<EditText>(R.id.et_sh_code).setText(code)
                requireView().findViewById<EditText>(R.id.et_sh_code).setSelection(code.length)
                postDelayed(Runnable { codeEditState = 2 }, 1000)
            }

            val liveProductName = requireView().findViewById<TextView>(R.id.tv_sh_product).text.toString()
            if (products.isNotEmpty()) {
                for (p in products) {
                    // Only a product whose real name matches the detail and whose label differs
                    // changes the label and reloads strategies; the reload uses productRealName,
                    // already set from the detail.
                    if (p.productName == detail.productName && liveProductName != p.name) {
                        requireView().findViewById<TextView>(R.id.tv_sh_product).text = p.name
                        loadStrategiesForProduct()
                    }
                }
            }
        } else {
            // 等待resume事件
            postDelayed(Runnable {
                val ready = hasResumed
                applyTradeDetail(detail)
                if (ready) {
                    queryHistory()
                }
            }, 500)
        }
    }

    /**
     * Requests strategies only when a product is selected; the answer arrives through
     * strategyProductsResult.
     */
    private fun loadStrategiesForProduct() {
        // 切换该产品下的策略列表
        if (productRealName != "") {
            historyViewModel.queryProductStrategy(productRealName)
        }
    }

    /**
     * 搜索股票列表的适配器
     */
    class SearchAdapter(var context: Context, var symbols: MutableList<Symbol>, var keyWord: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var clickListener: OnSymbolClickListener? = null

        /**
         * An empty result still yields one row, of view type 2, which shows the no-result hint
         * instead of a blank list.
         */
        override fun getItemCount(): Int {
            return if (symbols.size == 0) 1 else symbols.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (symbols.size == 0) {
                2
            } else {
                1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                2 -> SEmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_no_data, parent, false))
                else -> SearchHolder(LayoutInflater.from(context).inflate(R.layout.item_search_list, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SEmptyHolder) {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                holder.emptyView.text = context.getText(R.string.hint_no_result)
            } else if (holder is SearchHolder) {
                val symbol = symbols[position]
                // 高亮关键字
                holder.stockNameView.text = highlightKeyword(symbol.name)
                holder.codeView.text = highlightKeyword(symbol.code ?: "")
                holder.itemView.setOnClickListener { clickListener?.onSymbolClick(symbol, position) }
            }
        }

        /**
         * Rebuilds the text as HTML. Without the keyword the whole string takes the normal theme
         * color; with it, the parts before and after the first occurrence keep the normal color
         * and the keyword is bold in the key color. For 600519 and keyword 005 the pieces are 6,
         * 005 and 19.
         */
        private fun highlightKeyword(original: String): Spanned {
            val normalColor = ResourceUtils.getThemeColor(context, R.attr.list_sub_text)
            val keyColor = ResourceUtils.getThemeColor(context, R.attr.get_code_text)
            // 不包含关键字，则按原来格式计算
            if (original.contains(keyWord)) {
                // 包含关键字
                val keyStart = "<strong><font color=$keyColor>"
                val keyEnd = "</font></strong>"
                val keyRegex = "$keyStart$keyWord$keyEnd"

                val index = original.indexOf(keyWord)
                val finish = if (index != -1) {
                    "<font color=$normalColor>" + original.substring(0, index) + "</font>" + keyRegex + "<font color=$normalColor>" + original.substring(index + keyWord.length, original.length) + "</font>"
                } else original
                return ResourceUtils.fromHtml(finish)
            }
            return ResourceUtils.fromHtml("<font color=$normalColor>" + original + "</font>")
        }

        class SearchHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val stockNameView: TextView = itemView.findViewById(R.id.tv_search_stock_name)
            val codeView: TextView = itemView.findViewById(R.id.tv_search_stock_code)
        }

        class SEmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val emptyView: TextView = itemView.findViewById(R.id.tv_no_data)
        }

        interface OnSymbolClickListener {
            fun onSymbolClick(symbol: Symbol, position: Int)
        }
    }

    /**
     * Shows one return row per strategy statistic, colored by AppHelper.getTrendColor against 0.0.
     */
    class StatisticsAdapter(var context: Context, var statistics: MutableList<StrategyStatistics>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var clickListener: OnStatisticsClickListener? = null
        override fun getItemCount(): Int {
            return statistics.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return StatisticsHolder(LayoutInflater.from(context).inflate(R.layout.item_stock_history_statics, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is StatisticsHolder) {
                val item = statistics[position]
                holder.strategyNameView.text = item.strname
                holder.totalEarnView.text = item.rangeReturn.toPercent()
                holder.totalEarnView.setTextColor(
                    AppHelper.getTrendColor(context, item.rangeReturn, 0.0, R.attr.list_title_text)
                )

                // A click passes a StrategyProduct built from the statistic with zero position and
                // ratio; with a single row the click is ignored.
                holder.itemView.setOnClickListener {
                    // 全部策略不允许点击
                    if (statistics.size > 1) {
                        val product = StrategyProduct(id = item.strId, name = item.strname, stockAcc = item.stockacc, strType = item.strtype, positionPct = 0.0, ratio = 0.0)
                        clickListener?.onStatisticsClick(product)
                    }
                }
            }
        }

        class StatisticsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val strategyNameView: TextView = itemView.findViewById(R.id.tv_sh_strategy_name)
            val totalEarnView: TextView = itemView.findViewById(R.id.tv_sh_total_earn)
        }

        interface OnStatisticsClickListener {
            fun onStatisticsClick(item: StrategyProduct)
        }
    }

    class TradeDetailAdapter(var context: Context, var details: MutableList<TradeDetail>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var itemClickListener: ItemSelectListener<TradeDetail>? = null
        var productName = ""
        var hasMore = false

        /**
         * An empty list shows one no-data row; otherwise one footer row is added while hasMore is
         * true, so 30 details with more pending give 31 rows.
         */
        override fun getItemCount(): Int {
            val len = details.size
            return if (len == 0) 1 else len + if (hasMore) 1 else 0
        }

        /**
         * The footer sits at index len: with 30 details, row 30 gets type 2 and the loading
         * layout, rows 0 to 29 get 88 and bind a detail, and 99 is used only for the empty list.
         */
        override fun getItemViewType(position: Int): Int {
            // 没有更多
            val len = details.size
            return if (len == 0) {
                99
            } else {
                if (len == position) 2 else 88
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                2 -> EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_loading_more, parent, false))
                99 -> EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_no_data, parent, false))
                else -> DetailHolder(LayoutInflater.from(context).inflate(R.layout.item_stock_history_detail, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is DetailHolder) {
                val detail = details[position]
                // A non-zero type is shown as sell in the theme's down color and zero as buy in
                // the up color; a theme without the attribute falls back to dark gray, and the
                // typed array is recycled right after reading.
                val typeColor = if (detail.type != 0) {
                    holder.typeView.text = context.getString(R.string.sell)
                    val array = context.obtainStyledAttributes(intArrayOf(R.attr.down_color))
                    val color = array.getColor(0, Color.DKGRAY)
                    array.recycle()
                    color
                } else {
                    holder.typeView.text = context.getString(R.string.buy)
                    val array = context.obtainStyledAttributes(intArrayOf(R.attr.up_color))
                    val color = array.getColor(0, Color.DKGRAY)
                    array.recycle()
                    color
                }
                holder.typeView.backgroundTintList = ColorStateList.valueOf(typeColor)
                holder.stockNameView.text = detail.stockName
                // productName is the product label text that the history observer copies in with
                // each response, followed by the row's strategy name.
                holder.productNameView.text = productName + " " + detail.strName
                holder.timeView.text = detail.time
                // The price is shown with two decimals and the yuan sign appended.
                holder.priceView.text = detail.price.toFixed(2) + "元"
                holder.itemView.setOnClickListener {
                    itemClickListener?.onItemSelected(holder, detail, position)
                }
            }

        }

        class DetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val productNameView: TextView = itemView.findViewById(R.id.tv_shd_pro_name)
            val typeView: TextView = itemView.findViewById(R.id.tv_shd_type)
            val stockNameView: TextView = itemView.findViewById(R.id.tv_shd_stock_name)
            val timeView: TextView = itemView.findViewById(R.id.tv_shd_time)
            val amountView: TextView = itemView.findViewById(R.id.tv_shd_stock_amount)
            val priceView: TextView = itemView.findViewById(R.id.tv_shd_stock_price)
        }

        class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        }
    }

    companion object
}
