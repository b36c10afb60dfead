/*
 * Shows the return performance of one item passed in the arguments: a robot, a custom composite,
 * an invest product or a strategy product. handleArguments sets dataType, itemId and itemName from
 * the object's runtime type, and initData uses dataType to choose the ViewModel owner. initViews
 * builds the period radio group, the chart and the two index lists, and observeViewModel draws the
 * evaluation table, the curves and the compare-index dialog. Period changes, resumes and
 * submissions all reload through loadChartData, and onCrossLineChanged rewrites the listed yields
 * at the touched point, matching curves by color.
 */
package cn.taldetix.pegasusinvest.ui.robot

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.ComposeMember
import cn.taldetix.pegasusinvest.data.model.ReturnDetail
import cn.taldetix.pegasusinvest.data.model.InvestProduct
import cn.taldetix.pegasusinvest.data.model.Robot
import cn.taldetix.pegasusinvest.data.model.RobotCompose
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.SpaceItemDecoration
import cn.taldetix.pegasusinvest.ui.base.widget.DataChartView

import com.lighthorse.tmzt.R

import app.ui.callbacks.widgets.DialogBuilder
import app.shared.kit.ui.common.callback.DatePickerCallback
import app.ext.toPercent
import app.ext.toastMessage
import app.base.core.ui.callbacks.SelectIndexListener
import app.common.AppHelper
import app.network.api.RetrofitClient
import app.common.ResourceUtils

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap

/**
 * Fragment that is also the chart's cross-line listener. initViews assigns it to the chart so that
 * touching the curves calls onCrossLineChanged.
 */
class EarnPerformanceFragment : BaseFragment(), DataChartView.CrossLineListener {

    companion object {
        /**
         * Value of pickDateFlag that clears the checked period button without triggering a reload.
         */
        const val DEFAULT_CODE = 0
    }

    /**
     * 数据类型 : [1]-机器人 ; [2]-自选组合 ; [3]-投资产品 ; [4]-产品策略
     * */
    var dataType = 1

    /**
     * 详情数据ID
     * */
    var itemId = ""

    /**
     * 详情名称
     * */
    var itemName = ""

    /**
     * 曲线默认颜色
     * */
    private lateinit var defaultCurveColor: MutableList<Int>

    /**
     * 业绩评价指标是否展开
     * */
    private var evaluationExpanded = true

    /**
     * When set, a period change is passed to onDateRangeChanged instead of reloading the chart
     * directly. For dataType 4 with the year-to-date period, loadChartData also reads the start
     * and end dates from getDateRange.
     */
    var dateRangeCallback: DatePickerCallback? = null

    /**
     * Set in initData. observeViewModel, loadChartData and ClickHandler use it, so it must be
     * assigned before any of them runs.
     */
    lateinit var performanceViewModel : EarnPerformanceViewModel

    var mCheckList = ArrayList<String>()

    /**
     * The argument object received in handleArguments. Its runtime type selects dataType, onResume
     * takes the member list from it for RobotCompose, and loadChartData and ClickHandler cast it
     * to StrategyProduct.
     */
    var dataObject: Serializable? = null

    /**
     * Horizontal list of curve names and cumulative yields. In the default style it also shows the
     * yields at the cross-line point.
     */
    private var overviewAdapter: ChartIndexAdapter? = null
    /**
     * Detail list that is updated only when ServerManager.isCustomStyleEnable() is true. It
     * appears inside cl_rd_detail while the cross line is shown.
     */
    private var detailAdapter: ChartIndexAdapter? = null

    /**
     * Index into periodMonths and curveLineWidths. The default of 2 is year to date, and initViews
     * resets it to match the button it checks.
     */
    private var periodIndex = 2
    /**
     * Months to look back for each period button. The value 0 means year to date, for which the
     * start date is January 1 of the current year.
     */
    private var periodMonths = mutableListOf<Int>()
    private var curveLineWidths = mutableListOf<Float>()

    /**
     * The curve items from the last curve load. onCrossLineChanged puts them back into the
     * overview list when the cross line hides, replacing the temporary copies.
     */
    private val chartItems = ArrayList<ChartItem>()

    /* -------------------------------------------------------------------- */

    override fun initData() {
        // Invest products and strategy products share the activity-scoped ViewModel, while the
        // other types get one scoped to this fragment. This relies on dataType already being set,
        // because the default value 1 selects the fragment scope.
        val viewModelStoreOwner: ViewModelStoreOwner = when (dataType) {
            3 -> { requireActivity() }
            4 -> { requireActivity() }
            else -> { this }
        }
        // The factory injects an ApiHelperImpl built on the shared Retrofit service, so the
        // provider can construct EarnPerformanceViewModel.
        performanceViewModel =
            ViewModelProvider(viewModelStoreOwner, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService)))
                .get(EarnPerformanceViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume. For a composite, the member list is passed through as
        // robotList, and every other type loads with null.
        when (val tmp = dataObject) {
            is RobotCompose -> { loadChartData(tmp.memberList) }
            else -> { loadChartData(null) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initListeners() {
        // the listeners are set with the views
    }

    /**
     * Reads "data_object" and maps its type to a dataType code from 1 to 4. RobotCompose and
     * StrategyProduct ids are converted to strings, and any other type or a missing bundle leaves
     * the defaults unchanged.
     */
    override fun handleArguments(arguments: Bundle?) {
        arguments?.let { bundle ->
            dataObject = bundle.getSerializable("data_object")
            dataObject?.let {
                when (it) {
                    is Robot -> {
                        dataType = 1
                        itemId = it.id
                        itemName = it.name
                    }
                    is RobotCompose -> {
                        dataType = 2
                        itemId = it.id.toString()
                        itemName = it.name
                    }
                    is InvestProduct -> {
                        dataType = 3
                        itemId = it.id
                        itemName = it.name
                    }
                    is StrategyProduct -> {
                        dataType = 4
                        itemId = it.id.toString()
                        itemName = it.name
                    }
                    else -> {}
                }
            }
        }
    }

    override fun observeViewModel() {
        performanceViewModel.run {
            /* 机器人详情 */
            performanceDetail.observe(this@EarnPerformanceFragment) { resource ->
                if (isActiveFragment) {
                    when (resource.status) {
                        Resource.Status.SUCCESS -> {
                            resource.data?.let {
                                // The first column is cleared only when data is present. On a
                                // success with null data, the old rows stay and the empty check
                                // below decides the visibility.
                                requireView().findViewById<LinearLayout>(R.id.ll_rd_evaluation_container).removeAllViews()
                                it.statistics?.items?.let { ems ->
                                    if (dataType != 1) {
                                        requireView().findViewById<LinearLayout>(R.id.ll_rd_evaluation_container2).visibility = View.VISIBLE
                                        // Every type except robots splits the items into two
                                        // columns, and the first column takes the larger half. For
                                        // example, 5 items give maxNum 2, raised to 3, so items 0
                                        // to 2 go left and items 3 and 4 go right.
                                        var maxNum = ems.size / 2
                                        if (ems.size % 2 != 0) ++ maxNum
                                        requireView().findViewById<LinearLayout>(R.id.ll_rd_evaluation_container2).removeAllViews()
                                        ems.forEachIndexed { pos, item ->
                                            if (pos < maxNum)
                                                // In the two-column layout, every row is created
                                                // with position 0, so all rows share the even-row
                                                // background.
                                                requireView().findViewById<LinearLayout>(R.id.ll_rd_evaluation_container).addView(
                                                    createEvaluationItem(0, item.name, item.value))
                                            else
                                                requireView().findViewById<LinearLayout>(R.id.ll_rd_evaluation_container2).addView(
                                                    createEvaluationItem(0, item.name, item.value))
                                        }
                                    } else {
                                        // Robots use a single column, and passing pos alternates
                                        // the even and odd backgrounds down the list.
                                        ems.forEachIndexed { pos, item ->
                                            requireView().findViewById<LinearLayout>(R.id.ll_rd_evaluation_container).addView(
                                                createEvaluationItem(pos, item.name, item.value))
                                        }
                                    }
                                }
                            }

                            // This check also runs when data or its items are null. An empty first
                            // column hides the evaluation block and shows the no-data text.
                            val evaluationContainer = requireView().findViewById<LinearLayout>(R.id.ll_rd_evaluation_container)
                            if (evaluationContainer.childCount == 0) {
                                requireView().findViewById<LinearLayout>(R.id.ll_rd_ei_container).visibility = View.INVISIBLE
                                requireView().findViewById<TextView>(R.id.tv_ep_no_data).visibility = View.VISIBLE
                                if (dataType == 3) {
                                    requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch).visibility = View.GONE
                                }
                            } else {
                                // For invest products, a non-empty result shows the toggle in its
                                // folded-up state. This matches evaluationExpanded starting as
                                // true and the container being made visible below.
                                if (dataType == 3) {
                                    requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch).visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                                        .text = getString(R.string.invest_fold_evaluation_index)
                                    requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                                        .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                                            R.mipmap.ic_robot_dropup, 0)
                                }
                                requireView().findViewById<LinearLayout>(R.id.ll_rd_ei_container).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tv_ep_no_data).visibility = View.GONE
                            }
                        }
                        Resource.Status.ERROR -> showError(resource.code, resource.message)
                        else -> { }
                    }
                }
            }

            /* 收益曲线 */
            symbolReturns.observe(this@EarnPerformanceFragment) { resources ->
                if (isActiveFragment) {
                    when (resources.status) {
                        Resource.Status.SUCCESS -> {
                            resources.data?.let { dataList ->
                                requireView().findViewById<DataChartView>(R.id.dcv_rd_yield).hideCrossLine()

                                // Cleared before rebuilding so that chartItems always reflects
                                // only the latest curve response.
                                chartItems.clear()

                                // Maps a curve color to its points. Insertion order is kept so
                                // that the curves are added in the same order as the response.
                                val chartData = LinkedHashMap<Int, List<ReturnDetail>>()
                                val indexList = mutableListOf<ChartItem>()

                                // A composite response uses its first two entries: the composite
                                // curve and the comparison curve, labelled with the robot_d_hs300
                                // string.
                                if (dataType == 2) {  /* 组合和沪深300的颜色 */
                                    val color1 = requireContext().resources.getColor(R.color.curve_red_db1)
                                    val color2 = requireContext().resources.getColor(R.color.curve_blue)
                                    if (dataList.isNotEmpty()) {
                                        chartData[color1] = dataList[0].detail
                                        chartData[color2] = dataList[1].detail
                                        indexList.add(ChartItem(color1, itemName, dataList[0].cumReturn))
                                        indexList.add(ChartItem(color2, getString(R.string.robot_d_hs300), dataList[1].cumReturn))
                                    }
                                } else {
                                    // Colors repeat every dataSize curves. Each new round adds
                                    // index / dataSize to the color int so that no two map keys
                                    // are equal, which would otherwise overwrite a curve.
                                    val dataSize = defaultCurveColor.size
                                    dataList.forEachIndexed { index, item ->
                                        val curColor = defaultCurveColor[index % dataSize]
                                        // With 11 colors, index 1 maps to color[1] and index 12
                                        // maps to color[1] + 1. Both keys stay unique, and the
                                        // cross-line code can tell the two curves apart by
                                        // colorValue.
                                        val curColorMix = curColor + index / dataSize  /* 颜色循环使用，每轮偏移色值 */
                                        chartData[curColorMix] = item.detail

                                        val curveName = item.symbolName
                                        // When the first curve has an empty symbolName, itemName
                                        // is shown instead. Later curves keep their own names even
                                        // when those are empty.
                                        if (index == 0) {  /* 首条曲线名称为空时使用详情名称 */
                                            indexList.add(ChartItem(curColorMix,
                                                if (TextUtils.isEmpty(curveName)) itemName else curveName, item.cumReturn))
                                        } else {
                                            indexList.add(ChartItem(curColorMix, curveName, item.cumReturn))
                                        }
                                    }
                                }

                                if (indexList.isNotEmpty()) {  /* 刷新收益线概览 */
                                    // With two or more curves, right padding is reserved for the
                                    // add icon: 10 dp rounded to pixels plus the icon's current
                                    // width. At a density of 3, this is 30 px plus the icon width.
                                    if (indexList.size >= 2) {
                                        val addIconView = requireView().findViewById<ImageView>(R.id.iv_rd_add_index)
                                        val addIconAreaMinWidth = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                                            requireContext().resources.displayMetrics) + 0.5).toInt() +
                                                addIconView.width
                                        requireView().findViewById<LinearLayout>(R.id.ll_rd_index_container).setPadding(
                                            0, 0, addIconAreaMinWidth, 0
                                        )
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.ll_rd_index_container).setPadding(0, 0, 0, 0)
                                    }
                                    // Stored before the adapter takes the same list, so the
                                    // cross-line handler can restore these objects later.
                                    chartItems.addAll(indexList)
                                    // The container width must be set before notifying the
                                    // adapter, because onCreateViewHolder uses it to size items
                                    // when there are exactly two.
                                    overviewAdapter?.itemWidth = requireView().findViewById<LinearLayout>(R.id.ll_rd_index_container).width
                                    overviewAdapter?.indexList = indexList
                                    overviewAdapter?.notifyDataSetChanged()
                                    // The detail list is refreshed only in the custom style, which
                                    // is the only style in which onCrossLineChanged reads it.
                                    if (ServerManager.isCustomStyleEnable()) {
                                        detailAdapter?.indexList = indexList
                                        detailAdapter?.notifyDataSetChanged()
                                    }
                                }

                                /* 刷新收益率曲线 */
                                requireView().findViewById<DataChartView>(R.id.dcv_rd_yield).run {
                                    // Uses the line width for the current period, which is the
                                    // same 1 dp for all five periods.
                                    mCurveLineWidth = curveLineWidths[periodIndex]
                                    setDataMap(chartData, 0.0)
                                    invalidate()
                                }
                            }
                        }
                        Resource.Status.ERROR -> { }
                        else -> { }
                    }
                }
            }

            /* 指数列表 */
            compareIndexList.observe(this@EarnPerformanceFragment) { resources ->
                if (isActiveFragment) {
                    // Each time the compare-index list arrives, a dialog is built and shown with
                    // one checkbox per index.
                    when (resources.status) {
                        Resource.Status.SUCCESS -> {
                            resources.data?.let { indexList ->
                                val dialogContext = requireActivity()
                                var checkedCodes = ArrayList<String>()

                                val bodyView = LinearLayout(dialogContext).apply {
                                    orientation = LinearLayout.VERTICAL
                                }
                                // 7 dp and 44 dp are converted to pixels with +0.5 rounding,
                                // giving the vertical margin and the row height of each checkbox.
                                val margin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f,
                                    dialogContext.resources.displayMetrics) + 0.5).toInt()
                                val checkItemHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f,
                                    dialogContext.resources.displayMetrics) + 0.5).toInt()
                                // Symbols that are already checked are collected into `checkedCodes`
                                // as the starting selection that the dialog's listener receives.
                                for (it in indexList) {
                                    val index = LayoutInflater.from(dialogContext)
                                        .inflate(R.layout.dialog_select_index, null) as CheckBox
                                    index.text = it.name
                                    index.isChecked = it.isCheck
                                    if (it.isCheck) checkedCodes.add(it.symbol)
                                    val params = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, checkItemHeight
                                    )
                                    params.topMargin = margin
                                    params.bottomMargin = margin
                                    index.layoutParams = params
                                    bodyView.addView(index)
                                }

                                val finalBody : ViewGroup
                                // More than five indexes are wrapped in a ScrollView exactly five
                                // rows tall. At a density of 2, this is (14 * 2 + 88) * 5 = 580
                                // px.
                                if (indexList.size > 5) {
                                    val scrollView = ScrollView(dialogContext)
                                    scrollView.layoutParams = ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        (margin * 2 + checkItemHeight) * 5
                                    )
                                    scrollView.addView(bodyView)
                                    scrollView.isVerticalScrollBarEnabled = true
                                    finalBody = scrollView
                                } else {
                                    finalBody = bodyView
                                }

                                val selectIndex = DialogBuilder(dialogContext)
                                selectIndex.setTitle(R.string.dialog_title_select_index)
                                selectIndex.setCustomView(finalBody)
                                selectIndex.cancelTextColor =
                                    ResourceUtils.getThemeColor(dialogContext,R.attr.dialog_cancel)
                                selectIndex.confirmTextColor =
                                    ResourceUtils.getThemeColor(dialogContext,R.attr.dialog_confirm)
                                selectIndex.gravity = Gravity.CENTER
                                selectIndex.setConfirmText(R.string.btn_confirm)
                                selectIndex.setCancelText(R.string.btn_cancel)
                                selectIndex.autoDismiss = true
                                // The listener receives the checkbox container and the source
                                // list, so it can read the final checks against the initial
                                // selection in checkedCodes.
                                selectIndex.clickListener = SelectIndexListener(
                                    this@EarnPerformanceFragment, bodyView, indexList, checkedCodes)
                                selectIndex.show()
                            }
                        }
                        Resource.Status.ERROR -> { showError(resources.code, resources.message) }
                        else -> { }
                    }
                }
            }

            /* 提交结果 */
            submitResult.observe(this@EarnPerformanceFragment) { resources ->
                if (isActiveFragment) {
                    when (resources.status) {
                        Resource.Status.SUCCESS -> {
                            // After a successful submit, the curves reload with a null robotList.
                            loadChartData()
                        }
                        Resource.Status.ERROR -> { showError(resources.code, resources.message) }
                        else -> { }
                    }
                }
            }

            /* 日期选择标识为默认值时，清除收益周期的选中状态 */
            pickDateFlag.observe(this@EarnPerformanceFragment) {
                it?.let {
                    // The period listener is detached during clearCheck. clearCheck reports id -1,
                    // which would otherwise run periodCheckListener and start a reload with the
                    // unchanged periodIndex.
                    if (it == DEFAULT_CODE) {
                        requireView().findViewById<RadioGroup>(R.id.rg_rd_period)
                            .setOnCheckedChangeListener(null)
                        requireView().findViewById<RadioGroup>(R.id.rg_rd_period).clearCheck()
                        requireView().findViewById<RadioGroup>(R.id.rg_rd_period)
                            .setOnCheckedChangeListener(periodCheckListener)
                    }
                }
            }
        }
    }

    override fun initViews(view: View?) {
        val context = requireContext()

        /* --- 曲线的参数信息 ------------------------------------------------------------------ */
        periodMonths = mutableListOf(1, 6, 0, 12, 36)
        // One width per period, indexed by periodIndex in the curve observer. Its size must stay
        // equal to periodMonths.
        curveLineWidths = mutableListOf(
            ResourceUtils.dpToPx(context, 1f).toFloat(),
            ResourceUtils.dpToPx(context, 1f).toFloat(),
            ResourceUtils.dpToPx(context, 1f).toFloat(),
            ResourceUtils.dpToPx(context, 1f).toFloat(),
            ResourceUtils.dpToPx(context, 1f).toFloat()
        )
        // Curve colors used in order for all types except composites. The lateinit field is set
        // here, so the curve observer must not run before initViews.
        defaultCurveColor = mutableListOf(
            Color.parseColor("#DB1515"),
            Color.parseColor("#0329AC"),
            Color.parseColor("#B620C4"),
            Color.parseColor("#FF8000"),
            Color.parseColor("#00FFFF"),
            Color.parseColor("#FFFF00"),
            Color.parseColor("#800080"),
            Color.parseColor("#FF00FF"),
            Color.parseColor("#CC00FF"),
            Color.parseColor("#0000FF"),
            Color.parseColor("#00FF00")
        )

        /* --- 默认显示的收益周期 ------------------------------------------------------------ */
        val month = Calendar.getInstance().get(Calendar.MONTH)
        // Calendar.MONTH is zero-based. In January to March, the default is 6 months, because year
        // to date covers only a few weeks then; in all other months, year to date is the default.
        if (month in Calendar.JANUARY..Calendar.MARCH) {
            requireView().findViewById<RadioGroup>(R.id.rg_rd_period).check(R.id.rb_rd_6month)
            periodIndex = 1
        } else {
            requireView().findViewById<RadioGroup>(R.id.rg_rd_period).check(R.id.rb_rd_this_year)
            periodIndex = 2
        }
        // The listener is attached after the default check, so the initial selection does not
        // trigger a load. The first load comes from onResume.
        requireView().findViewById<RadioGroup>(R.id.rg_rd_period)
            .setOnCheckedChangeListener(periodCheckListener)

        /* --- 收益率曲线 ------------------------------------------------------------------- */
        requireView().findViewById<DataChartView>(R.id.dcv_rd_yield).run {
            triggerCrossLineInMove = true
            ySize = 4
            mXShowNum = 4
            yShowRate = true
            axisMode = 1
            decimalDigits = 4
        }

        /* --- 指数收益列表 ------------------------------------------------------------------ */
        requireView().findViewById<RecyclerView>(R.id.rv_rd_index).run {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            val itemSpace = ResourceUtils.dpToPx(requireContext(), 5f)
            addItemDecoration(SpaceItemDecoration(left = itemSpace, right = itemSpace))
            overviewAdapter = ChartIndexAdapter(requireContext(), ArrayList())
            adapter = overviewAdapter
        }

        /* --- 交叉线显示时的指数详情 ---------------------------------------------------------- */
        requireView().findViewById<RecyclerView>(R.id.rv_rd_index_detail).run {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            detailAdapter = ChartIndexAdapter(requireContext(), ArrayList())
            detailAdapter?.detailMode = true
            adapter = detailAdapter
        }

        /* 指数列表添加图标 */
        requireView().findViewById<ImageView>(R.id.iv_rd_add_index).run {
            // Composites hide the add-index icon. For the other types, ClickHandler code 0
            // requests the compare-index list.
            visibility = if (dataType == 2) View.GONE else View.VISIBLE
            setOnClickListener(ClickHandler(0, this@EarnPerformanceFragment))
        }
        when (dataType) {
            1 -> {
                requireView().findViewById<View>(R.id.space_bottom).visibility = View.VISIBLE
            }

            2 -> {
                requireView().findViewById<View>(R.id.space_bottom).visibility = View.VISIBLE
            }

            // Invest products hide the spacers, show the bottom toggle group and start with the
            // evaluation block hidden. The toggle is wired to ClickHandler code 1.
            3 -> {  /* 不显示底部留白 */
                requireView().findViewById<View>(R.id.space_bottom).visibility = View.GONE
                requireView().findViewById<View>(R.id.divider_ep_index_top).visibility = View.GONE
                requireView().findViewById<View>(R.id.divider_ep_index).visibility = View.GONE

                /* 隐藏业绩评价标题，评价指标默认折叠 */
                requireView().findViewById<TextView>(R.id.tv_mc_evaluation_index).visibility = View.GONE
                requireView().findViewById<Group>(R.id.group_ep_ei_bottom).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_rd_ei_container).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_robot_dropdown, 0)
                requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                    .setOnClickListener(ClickHandler(1, this@EarnPerformanceFragment))
            }

            // Strategy products keep the evaluation layout but put a vertical bar drawable before
            // the yield title and the evaluation title.
            4 -> { /* 产品策略详情 */
                requireView().findViewById<View>(R.id.space_bottom).visibility = View.GONE
                requireView().findViewById<View>(R.id.divider_ep_index_top).visibility = View.GONE
                requireView().findViewById<View>(R.id.divider_ep_index).visibility = View.INVISIBLE

                /* 业绩评价标题 */
                val markVertical = ResourceUtils.getDrawable(requireContext(), R.drawable.shape_vertical_bar)
                requireView().findViewById<TextView>(R.id.tv_rd_yield_title)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(markVertical, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_mc_evaluation_index)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(markVertical, null, null, null)
            }

            else -> { }
        }

        /* 设置交叉线数据变更的监听 */
        requireView().findViewById<DataChartView>(R.id.dcv_rd_yield).run {
            // The listener is assigned last, after the chart has been configured.
            crossLineListener = this@EarnPerformanceFragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_earn_performance
    }

    /**
     * The chart reports whether the cross line is shown and the points it crosses. Points are
     * matched to listed curves by colorValue, which is why the curve colors must be unique.
     */
    override fun onCrossLineChanged(isContain: Boolean, dataList: List<ChartItem>) {
        // The custom style shows a separate detail panel. Its items are updated in place, and the
        // point date is copied into the header.
        if (ServerManager.isCustomStyleEnable()) { /* 自定义样式 */
            requireView().findViewById<ConstraintLayout>(R.id.cl_rd_detail)
                .visibility = if (isContain) View.VISIBLE else View.GONE
            if (isContain) {
                if (dataList.isNotEmpty())
                    requireView().findViewById<TextView>(R.id.tv_rd_detail_time).text = dataList[0].date
                detailAdapter?.let {  /* 更新数据 */
                    // This nested loop costs curves times points. Each listed item takes the yield
                    // and date of the point with the same color, and any item without a match
                    // keeps its old values.
                    for (temp in it.indexList) {  /* 两个数据源颜色匹配 */
                        for (point in dataList) {
                            if (point.colorValue == temp.colorValue) {
                                temp.yieldValue = point.yieldValue
                                temp.date = point.date
                            }
                        }
                    }
                }
                detailAdapter?.notifyDataSetChanged()
            }
        } else {   /* 默认样式 */
            if (isContain) {
                // The default style copies the overview items before changing them, so the objects
                // in chartItems keep their cumulative returns for the later restore.
                val tempData = ArrayList<ChartItem>()
                overviewAdapter?.let {
                    for (temp in it.indexList) {
                        tempData.add(ChartItem(temp.colorValue, temp.name, temp.yieldValue, temp.date))
                    }
                }
                for (temp in tempData) {  /* 两个数据源颜色匹配 */
                    for (point in dataList) {
                        if (point.colorValue == temp.colorValue) {
                            temp.yieldValue = point.yieldValue
                            temp.date = point.date
                        }
                    }
                }
                overviewAdapter?.indexList = tempData
                overviewAdapter?.notifyDataSetChanged()
            } else {  /* 隐藏时恢复数据 */
                // The cumulative yields come back 200 ms after the cross line hides, by pointing
                // the adapter back at chartItems.
                postDelayed(Runnable {
                    overviewAdapter?.indexList = chartItems
                    overviewAdapter?.notifyDataSetChanged()
                },200L)
            }
        }
    }

    /**
     * Maps the checked button to a periodIndex. Note that the 3-year button maps to 4 and the
     * 1-year button maps to 3, following the order of periodMonths; an unknown id keeps the
     * current index.
     */
    private val periodCheckListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        periodIndex = when (checkedId) {
            R.id.rb_rd_1month -> 0
            R.id.rb_rd_6month -> 1
            R.id.rb_rd_this_year -> 2
            R.id.rb_rd_3year -> 4
            R.id.rb_rd_year -> 3
            else -> periodIndex
        }
        // With a date callback, the computed range is sent to it. Without one, the chart reloads
        // directly with a null robotList.
        if (periodIndex < periodMonths.size) {
            dateRangeCallback?.run {
                val months = periodMonths[periodIndex]
                val start = if (months == 0) {
                    val today = Calendar.getInstance()
                    // Year to date goes back to January 1. For example, on March 5 the DAY_OF_YEAR
                    // is 64, so diff is -63 and the start date is January 1.
                    val diff = -today.get(Calendar.DAY_OF_YEAR) + 1
                    val startDate = Calendar.getInstance()
                    SimpleDateFormat("yyyy-MM-dd").run {
                        startDate.add(Calendar.DAY_OF_YEAR, diff)
                        format(startDate.time)
                    }
                } else {
                    val startDate = Calendar.getInstance()
                    SimpleDateFormat("yyyy-MM-dd").run {
                        // Other periods subtract whole months from today. For example, 6 months
                        // before March 5 gives September 5 of the previous year.
                        startDate.add(Calendar.MONTH, -months)
                        format(startDate.time)
                    }
                }
                val end = SimpleDateFormat("yyyy-MM-dd").run { format(Calendar.getInstance().time) }

                onDateRangeChanged(start, end)
            } ?: loadChartData(null)
        }
    }

    /**
     * Hides the cross line first, so stale point values are not left on screen, and then requests
     * data for the current periodIndex.
     */
    fun loadChartData(robotList : List<ComposeMember>? = null) {
        requireView().findViewById<DataChartView>(R.id.dcv_rd_yield).hideCrossLine()
        // Strategy products send the product itself. For year to date, they also need
        // dateRangeCallback to be set and to return both dates, or the non-null assertions throw.
        if (dataType == 4) {
            (dataObject as? StrategyProduct)?.let { product ->
                val months = periodMonths[periodIndex]
                if (months == 0) {
                    val dataRange = dateRangeCallback?.getDateRange()
                    performanceViewModel.getPerformance(
                        dataType, itemId, months, product, dataRange!![0]!!, dataRange[1]!!)
                } else {
                    performanceViewModel.getPerformance(dataType, itemId, months, product)
                }
            }
        } else {
            // All other types send the month count. robotList carries the composite's members when
            // it is called from onResume.
            performanceViewModel.getPerformance(dataType, itemId, periodMonths[periodIndex], robotList = robotList)
        }
    }

    /**
     * A single click listener class shared by the two buttons, told apart by clickCode: 0 is add
     * index, 1 is the evaluation toggle.
     */
    class ClickHandler(private val clickCode: Int,
                       private val fragment: EarnPerformanceFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (clickCode) {
                0 -> {  /* 添加对比指数 */
                    // The compare list is requested only for logged-in users. The empty productId
                    // is used when the item is not a StrategyProduct.
                    if (fragment.isLoggedIn()) {
                        val productId = (fragment.dataObject as? StrategyProduct)?.productId ?: ""
                        fragment.performanceViewModel.getCompareIndexList(fragment.dataType, fragment.itemId, productId)
                    }
                }
                1 -> {  /* 业绩评价指标 */
                    // Flips evaluationExpanded and shows or hides the evaluation container. The
                    // label and arrow change to match the new state.
                    fragment.evaluationExpanded = !fragment.evaluationExpanded
                    if (fragment.evaluationExpanded) {
                        fragment.requireView().findViewById<LinearLayout>(R.id.ll_rd_ei_container).visibility = View.VISIBLE
                        fragment.requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                            .text = fragment.getString(R.string.invest_fold_evaluation_index)
                        fragment.requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                                R.mipmap.ic_robot_dropup, 0)
                    } else {
                        fragment.requireView().findViewById<LinearLayout>(R.id.ll_rd_ei_container).visibility = View.GONE
                        fragment.requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                            .text = fragment.getString(R.string.invest_more_evaluation_index)
                        fragment.requireView().findViewById<TextView>(R.id.tv_ep_evaluation_switch)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                                R.mipmap.ic_robot_dropdown, 0)
                    }
                }
            }
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    
    private fun createEvaluationItem(position: Int, name: String, value: String): View {
        // Inflated with a null parent, so the addView call in the observer supplies the layout
        // parameters.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_evaluation_index, null)
        /* 条目背景 */
        val typedArray = requireContext().obtainStyledAttributes(
            intArrayOf(if (position % 2 == 0) R.attr.item_even_back else R.attr.item_odd_back))
        // Reads the even-row or odd-row background from the theme. If the attribute is missing,
        // DKGRAY is used.
        val backColor = typedArray.getColor(0, Color.DKGRAY)
        typedArray.recycle()
        itemView.setBackgroundColor(backColor)
        itemView.findViewById<TextView>(R.id.tv_ei_item_title).text = name
        itemView.findViewById<TextView>(R.id.tv_ei_item_value).text = value
        return itemView
    }

    /* ---------------------------------------------------------------------------------------- */
    
    private class ChartIndexAdapter(val context: Context,
                                    var indexList: MutableList<ChartItem>,
                                    val isAddEnable : Boolean = false,
                                    var itemWidth: Int = 0) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var detailMode = false

        override fun getItemCount(): Int {
            // When isAddEnable is true, one extra position is added at the end for the add cell.
            return if (isAddEnable) indexList.size + 1 else indexList.size
        }

        override fun getItemViewType(position: Int): Int {
            // View type 1 is the add cell after the last curve, and type 2 is a curve item.
            return if (isAddEnable && position >= indexList.size) 1 else 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (detailMode) {
                CiDetailHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_index_detail, parent, false))
            } else {
                val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_chart_index, parent, false)
                // When there are exactly two items and the container width is known, each item
                // takes one third of that width instead of wrapping its content.
                if (itemCount == 2 && itemWidth != 0) {
                    itemView.layoutParams = ViewGroup.LayoutParams(itemWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                CiHolder(itemView)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                1 -> {
                    if (holder is CiHolder) {
                        holder.groupIndex.visibility = View.GONE
                        holder.imageAdd.visibility = View.VISIBLE
                        holder.imageAdd.setOnClickListener {
                            context.toastMessage("添加指数")
                        }
                    }
                }
                2 -> {
                    val item = indexList[position]
                    if (holder is CiHolder) {
                        holder.groupIndex.visibility = View.VISIBLE
                        holder.imageAdd.visibility = View.GONE
                        holder.imageLine.setBackgroundColor(item.colorValue)
                        holder.textName.text = item.name
                        holder.textYield.text = item.yieldValue.toPercent()
                        holder.textYield.setTextColor(AppHelper.getTrendColor(context, item.yieldValue, 0.0))
                    } else if (holder is CiDetailHolder) {
                        /* 按条目数平分屏幕宽度，最多三等分 */
                        val count = indexList.size
                        // Splits the screen width minus 11 dp on each side. For example, at 1080
                        // px and density 3 the width is 1080 - 66 = 1014, so two items get 507 px
                        // each.
                        val margin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11f,
                            context.resources.displayMetrics) + 0.5).toInt()
                        val screenRect = context.resources.displayMetrics.run {
                            Rect(0, 0, widthPixels, heightPixels)
                        }
                        val width = (screenRect.width() - margin * 2)
                        when(count) {
                            1 -> holder.layout.layoutParams.width = width
                            2 -> holder.layout.layoutParams.width = (width / count)
                            3 -> holder.layout.layoutParams.width = (width / count)
                            else -> {
                                // With more than three items, each still takes one third of the
                                // width, and the list scrolls horizontally.
                                if (count > 3) holder.layout.layoutParams.width = width / 3
                            }
                        }
                        holder.imageLine.setBackgroundColor(item.colorValue)
                        holder.textName.text = item.name
                        holder.textYield.text = item.yieldValue.toPercent()
                        holder.textYield.setTextColor(AppHelper.getTrendColor(context, item.yieldValue, 0.0))
                    }
                }
            }
        }

        class CiHolder(item: View) : RecyclerView.ViewHolder(item) {
            val groupIndex : Group = item.findViewById(R.id.group_ci_index)
            val imageLine : View = item.findViewById(R.id.line_curve_1)
            val textName : TextView = item.findViewById(R.id.tv_ci_curve_1)
            val textYield : TextView = item.findViewById(R.id.tv_ci_curve_1_yield)
            val imageAdd : View = item.findViewById(R.id.iv_ci_add_index)
        }

        class CiDetailHolder(item: View) : RecyclerView.ViewHolder(item) {
            val layout : View = item.findViewById(R.id.ll_cid_top)
            val imageLine : View = item.findViewById(R.id.line_cid)
            val textName : TextView = item.findViewById(R.id.tv_cid_name)
            val textYield : TextView = item.findViewById(R.id.tv_cid_yield)
        }

    }

    /**
     * A curve's color, name and yield. The yield is cumulative after a load and becomes the point
     * value during the cross line; date stays empty until a cross-line point sets it.
     */
    class ChartItem constructor(
        val colorValue: Int,
        val name: String,
        var yieldValue: Double,
        var date: String = ""
    )
}
