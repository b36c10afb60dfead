/*
 * Shows one investment product: the product comes in through the fragment arguments, and initViews
 * builds a strategy list, a position-ratio chart page inside a ViewPager and an embedded
 * EarnPerformanceFragment. Two LiveData sources feed the screen. The activity-scoped performance
 * detail fills the stock and cash labels, the chart series and the strategy list. The
 * fragment-scoped product info fills the asset, net value and return figures. onResume asks for
 * product info again on each resume and marks the child fragment active, and onPause marks it
 * inactive. Most of this only happens when product is already set by the time initViews and
 * onResume run.
 */
package cn.taldetix.pegasusinvest.ui.investment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.InvestProduct
import cn.taldetix.pegasusinvest.data.model.PositionDetail
import cn.taldetix.pegasusinvest.data.model.ProductInfo
import cn.taldetix.pegasusinvest.data.model.ReturnDetail
import cn.taldetix.pegasusinvest.data.model.RobotDetail
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.Status
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.LinearLayoutColorDivider
import cn.taldetix.pegasusinvest.ui.base.widget.DataChartView
import cn.taldetix.pegasusinvest.ui.base.widget.NoScrollViewPager
import cn.taldetix.pegasusinvest.ui.base.widget.PagerIndicator
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceFragment
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceViewModel

import app.network.api.RetrofitClient
import app.ui.callbacks.ItemSelectListener
import app.core.lib.ui.chart.PositionCrossLineListener
import app.common.AppHelper
import app.common.ResourceUtils
import app.ext.toAmountText
import app.ext.toFixed
import app.ext.toPercent

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import com.lighthorse.tmzt.R

class ProductPageFragment : BaseFragment() {
    companion object {
        const val STATE_DEFAULT = 0
    }

    /**
     * Set only by handleArguments from the "data_object" entry. While it is null, no child
     * fragment is added, no product info is queried, selected strategies are not stamped and the
     * page name is empty.
     */
    private var product: InvestProduct? = null

    /**
     * Scoped to the activity through requireActivity(), so every fragment in the same activity
     * that asks this provider gets the same instance. Being lazy, the first access has to happen
     * while the fragment is attached.
     */
    private val performanceViewModel: EarnPerformanceViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))
        )[EarnPerformanceViewModel::class.java]
    }

    /**
     * Scoped to this fragment, so its product info LiveData lasts only as long as this fragment
     * does.
     */
    private val productViewModel: ProductViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))
        )[ProductViewModel::class.java]
    }

    /**
     * After recreation this is looked up again by tag in childFragmentManager. onDestroy sets it
     * back to null.
     */
    private var performanceFragment: EarnPerformanceFragment? = null

    /**
     * Created in initViews; each successful performance result replaces its data.
     */
    var chartView: DataChartView? = null

    /**
     * Starts at 1.0. A successful performance result sets it to the last stock position ratio, or
     * to 0.0 when there are no positions.
     */
    private var lastReturn = 1.0

    /**
     * Created with an empty list in initViews; the performance observer replaces its items.
     */
    private var strategyAdapter: StrategyAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_product_page
    }

    override fun getPageName(): String {
        return product?.name ?: ""
    }

    override fun initViews(view: View?) {
        val rvStrategy = requireView().findViewById<RecyclerView>(R.id.rv_pp_strategy)
        rvStrategy.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rvStrategy.addItemDecoration(
            LinearLayoutColorDivider(requireContext(), R.attr.list_divider, R.dimen.divider_height, 1)
        )
        // With an empty list the adapter reports a single no-data row until strategies arrive.
        strategyAdapter = StrategyAdapter(requireContext(), mutableListOf())
        strategyAdapter!!.itemClickListener = object :
            ItemSelectListener<StrategyProduct> {
            override fun onItemSelected(
                holder: RecyclerView.ViewHolder?,
                item: StrategyProduct,
                position: Int
            ) {
                // Copies the owning product's id and names onto the selected item. This changes
                // the object that sits in the adapter's list, so the copied list below carries the
                // change too.
                product?.let {
                    item.productId = it.id
                    item.productName = it.name
                    item.productRealName = it.productName
                }
                // A click does nothing here for users who are not logged in. Before launching,
                // AppHelper.strategyProducts is cleared and refilled with the adapter's current
                // items, replacing whatever it held before.
                if (isLoggedIn()) {
                    strategyAdapter?.run {
                        AppHelper.strategyProducts.run {
                            clear()
                            addAll(items)
                        }
                    }
                    // The selected, stamped item goes to the launched screen as dat, and the 9 is
                    // passed through unchanged.
                    FunctionActivity.launchWithTitle(
                        requireContext(),
                        9,
                        dat = item
                    )
                }
            }
        }
        rvStrategy.adapter = strategyAdapter

        product?.run {
            // The tag ties the child fragment to the product id, e.g. id 12 gives "tag_12".
            // Finding a fragment under that tag reuses the one the FragmentManager restored after
            // recreation, so a second copy is not added to the container.
            val lastOne = "tag_" + id
            val tmpFragment = childFragmentManager.findFragmentByTag(lastOne)
            if (tmpFragment != null) {
                performanceFragment = tmpFragment as EarnPerformanceFragment
            }
            if (performanceFragment == null) {
                // Inside the Bundle apply, this is the Bundle, so this@run is needed to pass the
                // product itself as "data_object" along with flag 7.
                performanceFragment = EarnPerformanceFragment().apply {
                    arguments = Bundle().apply {
                        putInt("flag", 7)
                        putSerializable("data_object", this@run)
                    }
                }
                // commitAllowingStateLoss lets the add go through even after the state has been
                // saved. The cost is that the transaction can be lost if the state is restored
                // later.
                childFragmentManager.beginTransaction()
                    .add(
                        R.id.cl_pp_performance,
                        performanceFragment!!,
                        lastOne
                    )
                    .commitAllowingStateLoss()
            }
        }

        // Until performance data arrives, the stock label shows the format with an empty
        // percentage.
        requireView().findViewById<TextView>(R.id.tv_pp_label_1).text =
            String.format(getString(R.string.position_stock), "")

        requireContext().apply {
            // The chart column is 200dp tall, and lpChartAll is shared by both column layouts
            // built below.
            val chartH = ResourceUtils.dpToPx(this, 200f)
            val lpChartAll = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                chartH
            )
            val llChartAll = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = lpChartAll
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // title

            val tvTitle = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setText(R.string.invest_position_ratio_history)
                textSize = 14f
                setTextColor(ResourceUtils.getThemeColor(context, R.attr.list_sub_text))
            }
            llChartAll.addView(tvTitle)

            // 图表
            chartView = DataChartView(this, null, 0)
            // A height of 0 with weight 1 lets the chart take all the height left under the title
            // inside the 200dp column.
            val lpChart = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            )
            lpChart.weight = 1f
            chartView?.let {
                val marX = ResourceUtils.dpToPx(this, 12f)
                val blue = ResourceUtils.getColor2(this, R.color.curve_blue_41)
                val red = ResourceUtils.getColor2(this, R.color.curve_red_bc)
                it.layoutParams = lpChart
                // The margins go onto the same params object that was just assigned, so they still
                // apply at the next layout.
                lpChart.marginStart = marX
                lpChart.marginEnd = marX
                it.triggerCrossLineInMove = true
                it.ySize = 5
                it.mXShowNum = 4
                it.yShowRate = true
                it.mCurveLineWidth = ResourceUtils.dpToPx(it.context, 1f).toFloat()
                val startCol = ResourceUtils.getColor2(it.context, R.color.curve_blue_8841)
                val endCol = ResourceUtils.getColor2(it.context, R.color.curve_gray_88f4)
                it.fillMode = 1
                // A resolved color of 0 leaves the chart's own gradient color in place.
                if (startCol != 0)
                    it.gradientStartColor = startCol
                if (endCol != 0)
                    it.gradientEndColor = endCol
                it.axisMode = 0
                it.decimalDigits = 4
                // An empty map with 1.0 makes the chart draw with no series until performance data
                // arrives.
                it.setDataMap(LinkedHashMap(), 1.0)
                it.invalidate()
                llChartAll.addView(it)

                // The cross-line listener receives this fragment, the chart's layout params, its
                // horizontal margin and the column that holds it.
                it.crossLineListener = PositionCrossLineListener(this@ProductPageFragment, lpChart, marX, llChartAll)
            }

            val llPositionAll = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = lpChartAll
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // titleP
            val tvPositionTitle = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setText(R.string.invest_position_ratio)
                textSize = 14f
                setTextColor(ResourceUtils.getThemeColor(context, R.attr.list_sub_text))
            }
            llPositionAll.addView(tvPositionTitle)

            // 隐藏图表
            val views = listOf<View>(llChartAll)
            // The pager holds one prebuilt page, the chart column, so the indicator is given a
            // count of 1 with item 0 selected.
            val adapter = VpAdapter(this, views)
            requireView().findViewById<NoScrollViewPager>(R.id.vp_pp_position).adapter = adapter
            requireView().findViewById<PagerIndicator>(R.id.pi_pp_indicator)
                .updateIndicator(views.size, 0, 0)
            requireView().findViewById<NoScrollViewPager>(R.id.vp_pp_position)
                .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    }

                    // Selecting page index 1 hides the chart's cross line. Every selection moves
                    // the indicator to the new position.
                    override fun onPageSelected(position: Int) {
                        when (position) {
                            1 -> {
                                chartView?.hideCrossLine()
                            }
                        }
                        requireView().findViewById<PagerIndicator>(R.id.pi_pp_indicator)
                            .setSelectedItem(position)
                    }
                })
        }
    }

    override fun observeViewModel() {
        // On SUCCESS the result drives the labels, the chart and the strategy list. Errors go to
        // showError, and any other status is ignored.
        performanceViewModel.performanceDetail.observe(this, Observer<Resource<RobotDetail>> {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { robotDetail: RobotDetail ->
                        val dListPosition = ArrayList<ReturnDetail>()
                        val dListCash = ArrayList<ReturnDetail>()
                        // Each position entry becomes a stock point and a cash point on the same
                        // date. For example, a dateReturn of 0.65 gives a stock point of 0.65 and
                        // a cash point of 0.35.
                        robotDetail.positionsDetailList?.forEach { d: PositionDetail ->
                            dListPosition.add(ReturnDetail(d.date, d.dateReturn))
                            dListCash.add(ReturnDetail(d.date, 1 - d.dateReturn))
                        }
                        if (dListPosition.isNotEmpty()) {
                            // A list iterator that starts at the end gives the final entry from
                            // previous(), and that entry's ratio goes into both labels. For 0.65
                            // the labels show the stock share and the cash share 1 - 0.65 as
                            // percentages.
                            val iterator = dListPosition.listIterator(dListPosition.size)
                            if (iterator.hasPrevious()) {
                                // 取最后一个
                                val last = iterator.previous()
                                lastReturn = last.dateReturn
                                requireView().findViewById<TextView>(R.id.tv_pp_label_1).run {
                                    text =
                                        String.format(getString(R.string.position_stock), last.dateReturn.toPercent())
                                }
                                requireView().findViewById<TextView>(R.id.tv_pp_label_2).run {
                                    text =
                                        String.format(getString(R.string.position_cash), (1 - last.dateReturn).toPercent())
                                }
                            }
                        } else {
                            // A null or empty position list shows "0.00%" for both stock and cash
                            // and sets lastReturn to 0.0.
                            lastReturn = 0.0
                            requireView().findViewById<TextView>(R.id.tv_pp_label_1).run {
                                text =
                                    String.format(getString(R.string.position_stock), "0.00%")
                            }
                            requireView().findViewById<TextView>(R.id.tv_pp_label_2).run {
                                text =
                                    String.format(getString(R.string.position_cash), "0.00%")
                            }
                        }
                        // The chart map is keyed by series color. When positions exist it holds
                        // one blue series; otherwise the empty map clears the chart.
                        val positionMap = LinkedHashMap<Int, List<ReturnDetail>>()
                        if (dListPosition.isNotEmpty()) {
                            positionMap[requireContext().resources.getColor(R.color.curve_blue_41)] =
                                dListPosition
                        }
                        chartView?.setDataMap(positionMap, 1.0)
                        chartView?.invalidate()

                        // The strategies are collected into a fresh list first. A null
                        // productStrategies therefore empties the adapter, which then shows its
                        // single no-data row.
                        val list = ArrayList<StrategyProduct>()
                        robotDetail.productStrategies?.forEach { item: StrategyProduct ->
                            list.add(item)
                        }
                        strategyAdapter?.run {
                            items.clear()
                            items.addAll(list)
                            notifyDataSetChanged()
                        }
                        strategyAdapter?.notifyDataSetChanged()
                    }
                }
                Status.ERROR -> {
                    showError(it.code, it.message)
                }
                else -> {
                }
            }
        })
        // On SUCCESS the product info fills the asset and return fields, and errors go to
        // showError.
        productViewModel.productInfoLiveData.observe(this, Observer<Resource<ProductInfo>> { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    resource.data?.run {
                        // Without asset info, the update time, asset and share fields all show
                        // R.string.none.
                        if (assetInfo == null) {
                            requireView().findViewById<TextView>(R.id.tv_pp_time).text = getString(R.string.none)
                            requireView().findViewById<TextView>(R.id.tv_pp_my_asset).text = getString(R.string.none)
                            requireView().findViewById<TextView>(R.id.tv_pp_net_amount).text = getString(R.string.none)
                        }
                        assetInfo?.run {
                            requireView().findViewById<TextView>(R.id.tv_pp_time).text = updateTime
                            // Asset and share are each rounded to 2 decimals and then formatted as
                            // amount text.
                            requireView().findViewById<TextView>(R.id.tv_pp_my_asset).text = asset.toFixed(2).toAmountText()
                            requireView().findViewById<TextView>(R.id.tv_pp_net_amount).text = share.toFixed(2).toAmountText()
                        }
                        profile?.run {
                            // Net value is shown with 4 decimals.
                            requireView().findViewById<TextView>(R.id.tv_pp_net_value).text = netValue.toFixed(4)
                            // the position ratio is read here but not shown
                            positionPct
                            requireContext()

                            val monthReturn = cumReturnMonth
                            // Each return is shown as a percentage and colored by
                            // AppHelper.getTrendColor according to that same value.
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_month).text =
                                monthReturn.toPercent()
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_month)
                                .setTextColor(AppHelper.getTrendColor(requireContext(), monthReturn))

                            val seasonReturn = cumReturnSeason
                            // The season and year titles use the seasonTxt and yearTxt text from
                            // the result, written into the 3month and 6month views.
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_3month_title).text =
                                seasonTxt
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_3month).text =
                                seasonReturn.toPercent()
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_3month)
                                .setTextColor(AppHelper.getTrendColor(requireContext(), seasonReturn))

                            val yearReturn = cumReturnYear
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_6month_title).text =
                                yearTxt
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_6month).text =
                                yearReturn.toPercent()
                            requireView().findViewById<TextView>(R.id.tv_pp_rate_6month)
                                .setTextColor(AppHelper.getTrendColor(requireContext(), yearReturn))

                            val cumToday = todayReturn
                            requireView().findViewById<TextView>(R.id.tv_pp_estimated_increase).text =
                                cumToday.toPercent()
                            requireView().findViewById<TextView>(R.id.tv_pp_estimated_increase)
                                .setTextColor(AppHelper.getTrendColor(requireContext(), cumToday))
                        }
                    }
                }
                Status.ERROR -> {
                    showError(resource.code, resource.message)
                }
                else -> {
                }
            }
        })
    }

    override fun initListeners() {
    }

    override fun initData() {
    }

    override fun onPause() {
        super.onPause()
        // The child fragment's isActiveFragment flag follows this fragment's pause and resume.
        performanceFragment?.isActiveFragment = false
    }

    override fun onResume() {
        super.onResume()
        performanceFragment?.isActiveFragment = true
        product?.run {
            // The query runs on every resume and uses productName, not the product id. Its result
            // arrives through productInfoLiveData.
            productViewModel.queryProductInfo(productName)
        }
    }

    override fun handleArguments(bundle: Bundle?) {
        // product changes only when the bundle has "data_object". The stored value must be a
        // non-null InvestProduct, or the cast throws.
        bundle?.run {
            if (bundle.containsKey("data_object")) {
                product = bundle.getSerializable("data_object") as InvestProduct
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only this reference is dropped; childFragmentManager still owns the child fragment.
        performanceFragment = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Pages come from a fixed list of prebuilt views. instantiateItem adds the view itself to the
     * container and returns that same view as the page key, so isViewFromObject can compare the
     * two directly. A view can have only one parent, so each one can be added just once at a time.
     */
    class VpAdapter(context: Context, private val views: List<View>) : PagerAdapter() {
        override fun getCount(): Int {
            return views.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views[position])
            return views[position]
        }
    }

    /**
     * items is public and mutable. The performance observer replaces its contents, and the click
     * handler copies it into AppHelper.strategyProducts.
     */
    class StrategyAdapter(var context: Context, var items: MutableList<StrategyProduct>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var itemClickListener: ItemSelectListener<StrategyProduct>? = null

        override fun getItemCount(): Int {
            // An empty list still reports one item, so the no-data row is shown. For example, 0
            // items gives a count of 1, and 3 items gives 3.
            val count = items.size
            return if (count == 0)
                1
            else
                count
        }

        override fun getItemViewType(position: Int): Int {
            // View type 0 means the list is empty and inflates item_no_data. Type 1 inflates
            // item_strategy_product.
            return if (items.size != 0)
                1
            else
                0
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return if (viewType != 0)
                StrategyHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.item_strategy_product,
                        parent,
                        false
                    )
                )
            else
                EmptyHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.item_no_data,
                        parent,
                        false
                    )
                )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only strategy rows are bound; the empty row's layout needs no data.
            if (holder is StrategyHolder) {
                val item = items[position] ?: return
                val request = Glide.with(context)
                    .load(item.imageUrl)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                val corners = RoundedCorners(4)
                // avatar placeholder taken from the current theme
                val array = context.obtainStyledAttributes(intArrayOf(R.attr.robot_avatar_icon))
                val iconRes = array.getResourceId(0, 0)
                array.recycle()
                // Images are cached on disk, given 4px rounded corners and requested at a fixed
                // 200 by 200 size.
                request.apply(
                    RequestOptions.bitmapTransform(corners)
                        .placeholder(iconRes)
                        .error(iconRes)
                        .fallback(iconRes)
                        .override(200, 200)
                )
                    .into(holder.imageView)
                holder.nameView.text = item.name
                // The ratio text is the strategy's positionPct shown as a percentage.
                holder.ratioView.text = item.positionPct.toPercent()
                // The listener uses the position from bind time together with the item bound at
                // that moment.
                holder.itemView.setOnClickListener {
                    itemClickListener?.onItemSelected(holder, item, position)
                }
            }

        }

        class EmptyHolder(item: View) : RecyclerView.ViewHolder(item)
        /**
         * Looks up the image, name and ratio views once, when the holder is created.
         */
        class StrategyHolder(item: View) : RecyclerView.ViewHolder(item) {
            val imageView: ImageView = item.findViewById(R.id.iv_sp_img)
            val nameView: TextView = item.findViewById(R.id.tv_sp_name)
            val ratioView: TextView = item.findViewById(R.id.tv_sp_ratio)
        }
    }

}
