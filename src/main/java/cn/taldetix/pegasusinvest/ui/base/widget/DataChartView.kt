/*
 * Draws one or more return series as line charts keyed by line color, with y-axis labels, dashed
 * grid lines, date labels along x, an optional gradient fill and a touch-driven cross line.
 * setData and setDataMap reset the range state and pass each series through accumulateData, which
 * tracks the min, max and widest label and then reshapes the range according to axisMode. onDraw
 * reads that state to lay out the grid from the view height and to place points in evenly spaced x
 * slots, and it records chartLeft, baseY, crossPoint and selectedDetail for the touch code.
 * onTouchEvent turns finger x into selectedIndex via indexForX, toggles crossLineVisible and
 * redraws; the cross line pass then reports the values at that index to crossLineListener.
 * axisMode, ySize and decimalDigits are read when data arrives, so set them before calling a data
 * setter.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import app.common.AppLogger
import app.common.dpToPx
import app.common.getColor2
import app.common.getThemeColor
import app.common.spToPx
import app.network.api.CoroutineLauncher.PercentParser

import cn.taldetix.pegasusinvest.data.model.ReturnDetail
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceFragment.ChartItem

import com.lighthorse.tmzt.R

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 自定义一个业绩走势图
 */
class DataChartView @JvmOverloads constructor(
    context: Context, attr: AttributeSet?, style: Int = 0
) : View(context, attr, style) {

    /**
     * Series keyed by line color. mutableMapOf keeps insertion order, and the first key becomes
     * series index 0 in onDraw, which supplies the x slots, the date labels, the selected detail
     * and the cross line graphics.
     */
    private var dataMap: MutableMap<Int, List<ReturnDetail>> = mutableMapOf()

    //曲线颜色
    private val lineColor = context.getThemeColor(R.attr.chart_line_color)

    //虚线颜色
    private val dashLineColor = context.getThemeColor(R.attr.chart_dash_line_color)

    //最大数值
    private var maxValue: Double = 0.0

    //最小数值
    private var minValue: Double = 0.0

    //填充模式
    var fillMode = 0

    //轴模式
    var axisMode = 0

    //最大的数据项文本
    private var maxLabel = "88888"

    //小数位数
    var decimalDigits: Int = 2

    //每单位间隔的步长(分段步长)
    private var stepRatio = 0.01

    //y显示率
    var yShowRate = false

    //曲线线宽
    var mCurveLineWidth: Float = context.dpToPx(2.0f).toFloat()

    //是否显示曲线拐点(即数据点)
    var drawPoint = false

    //小圆点颜色
    private var dotColor = context.getThemeColor(R.attr.list_sub_text)

    //填充渐变色
    var gradientStartColor = Color.parseColor("#FF9292")
    /**
     * Both gradient colors feed the LinearGradient in onDraw, which runs from the highest point of
     * a series down to the baseline.
     */
    var gradientEndColor = Color.parseColor("#FFF4F4")

    //所有的数据均为零时
    private var allZero = true

    //是否第一次加载数据
    private var firstLoad = true


    //单个y项的增值
    private val yItemValue: Double
        get() {
            // Every branch gives the value covered by one grid step, which is the range divided by
            // ySize. For example, a range of -0.0144 to 0.0576 with ySize 5 gives 0.0144. It is 0
            // when max equals min, and onDraw guards that case when it places points.
            return when (axisMode) {
                MODE_Y_STEP -> {(maxValue - minValue) / ySize}
                MODE_Y_SYMMETRIC -> {(maxValue - minValue) / ySize}
                else -> {(maxValue - minValue) / ySize}
            }
        }

    //y坐标的刻度数
    var ySize = 5

    //y坐标值是否显示在左边
    var yCoordinateValueLeft = true

    /**
     * Pixel position of the selected point on the first series. onDraw writes it, ACTION_DOWN and
     * ACTION_MOVE overwrite x, and the cross line reads it.
     */
    private val crossPoint = PointF(0f, 0f)

    //选中坐标点的索引
    private var selectedIndex: Int = 0

    //起始坐标点
    private var chartLeft: Float = 0f
    /**
     * chartLeft and baseY are the left edge of the plot and the pixel y of the bottom grid line,
     * recorded by each onDraw. Touch handling and the cross line rely on them, so they stay 0
     * until the first draw.
     */
    private var baseY: Float = 0f

    /**
     * 根据点x坐标找到对应数据索引
     */
    fun indexForX(x: Float): Int {
        // Maps a touch x to an index in the first series in proportion to the width to the right
        // of chartLeft. onDraw gives each point a slot of the same width, so a touch anywhere in a
        // slot picks that point. For example, width 1000, chartLeft 100, 30 points and x 400 give
        // 300 * 30 / 900 = 10.
        val keys = dataMap.keys
        var index = 0
        if (keys.isNotEmpty()) {
            val list = dataMap[keys.first()]
            if (list != null) {
                val totalCount = list.size
                val dx = width.toFloat() - chartLeft
                val positionX = x - chartLeft
                index = (positionX * totalCount / dx).toInt()
                // Clamps to the last point when the touch is at or past the right edge. With an
                // empty list this yields -1, which the return clamps to 0.
                if (index >= totalCount) {
                    index = totalCount - 1
                }
            }
        }
        // A touch left of chartLeft gives a negative index, which also maps to the first point.
        return if (index < 0) 0 else index
    }

    /**
     * Finger position at ACTION_DOWN. ACTION_MOVE compares against it to decide whether the finger
     * moved more than 1 px.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * 累计数据值，用于设置最大值和最小值
     */
    fun accumulateData(data: List<ReturnDetail>) {
        // Labels shorter than 4 characters never replace maxLabel. A label as long as or longer
        // than any seen so far in this call does replace it, so the longest text sets the width of
        // the left label column.
        var maxLen = 4
        var len: Int
        for (tmpDetail in data) {
            if (firstLoad) {
                firstLoad = false
            }
            // allZero survives only if every value is exactly 0.0. onDraw then prints a formatted
            // value on the bottom row only.
            if (allZero && tmpDetail.dateReturn != 0.0) {
                allZero = false
            }
            // A minValue of 0.0 is read as unset, so the first value seeds it and later values
            // narrow it.
            minValue = if (minValue == 0.0) {
                tmpDetail.dateReturn
            } else {
                min(minValue, tmpDetail.dateReturn)
            }
            // maxValue starts from 0.0, or from the value passed to setDataMap, so it never ends
            // below that start.
            maxValue = max(maxValue, tmpDetail.dateReturn)


            // Only the length of the formatted text matters here. It decides which value's text
            // becomes maxLabel.
            val itemText = PercentParser.calPercentText(tmpDetail.dateReturn.toString(), decimalDigits)
            len = itemText.length
            maxLen = max(len, maxLen)
            if (len == maxLen) {
                maxLabel = itemText
            }
        }
        AppLogger.debug.e("chart_view", "original==>>max, min=[$maxValue, $minValue]")

        // Reshapes the range once the raw min and max are known. setDataMap calls this once per
        // series, so the reshaped range from one series is the input for the next.
        when (axisMode) {
            // Normal mode keeps zero in view at the bottom. A positive minimum such as 0.02
            // becomes 0.0, and a negative minimum stays as it is.
            MODE_Y_NORMAL -> {
                minValue = min(0.0, minValue)
            }
            // Symmetric mode mirrors the larger magnitude so that zero sits in the vertical
            // middle. For example, max 0.05 and min -0.08 become ±0.08.
            MODE_Y_SYMMETRIC -> {
                val temp = max(maxValue, abs(minValue))
                maxValue = temp
                minValue = -temp
            }
            // Flat data would give a zero range. When max equals min and both are nonzero, min
            // moves down by ySize steps. For example, 0.03 with ySize 5 and stepRatio 0.01 gives a
            // min of -0.02.
            MODE_Y_STEP -> {
                if (maxValue == minValue) {
                    minValue = if (minValue == 0.0) {
                        abs(maxValue - ySize * stepRatio)
                    } else {
                        maxValue - ySize * stepRatio
                    }
                }
                // When isRecalculateCoordinate() returns true, the range is rebuilt so that one
                // grid line lands exactly on zero. Otherwise the range is padded by 3% on each
                // side.
                if(ServerManager.isRecalculateCoordinate()) {
                    //计算刻度，并重新计算max、min、step
                    val s1 = StringBuilder()
                    s1.append("original==>>max, min=[")
                        .append(maxValue).append(", ")
                        .append(minValue).append("], ")
                        .append("ySize=").append(ySize)
                    AppLogger.debug.e("recalculate", s1.toString())
                    // Clamps the range to include zero before the step is computed. For example,
                    // max 0.05 and min -0.01 with ySize 5 give a step of 0.012.
                    val max = if (maxValue < 0) 0.0 else maxValue
                    val min = if (minValue > 0) 0.0 else minValue
                    val step = (max - min) / ySize
                    AppLogger.debug.e("recalculate", "[max=$max, min=$min, step=$step]")

                    //计算最大和最小刻度所需要最接近，并能整数倍的值
                    val maxNum = (abs(max) / step).toInt()
                    // Rounds min/step toward positive infinity; for step 0 the multiple is taken
                    // as 0. For -0.01 / 0.012 = -0.83 this gives 0.
                    var minNum = if (step == 0.0) 0 else BigDecimal(
                        min / step
                    ).setScale(0, RoundingMode.CEILING).toInt()

                    AppLogger.debug.e("recalculate", "[maxMultiple=$maxNum, minMultiple=$minNum]")
                    // Each end is pushed outward to a whole multiple of step that still covers the
                    // data. In the example, max becomes 5 * 0.012 = 0.06 (4 * 0.012 = 0.048 is too
                    // small) and min becomes -1 * 0.012 = -0.012, so cal_step = 0.072 / 5 =
                    // 0.0144.
                    var cal_Max = maxNum * step
                    if (abs(cal_Max) < abs(max)) {
                        cal_Max = (maxNum + 1) * step
                    }
                    var cal_Min = minNum * step
                    if (abs(cal_Min) < abs(min)) {
                        minNum -= 1
                        cal_Min = minNum * step
                    }
                    val cal_step = (cal_Max - cal_Min) / ySize
                    AppLogger.debug.e(
                        "recalculate",
                        "[cal_max=$cal_Max, cal_min=$cal_Min, cal_step=$cal_step]"
                    )

                    //计算接近0的轴值，以保证其他值匀称
                    var nearZero = 0.0
                    var minGap = 1000000.0
                    // Finds the tick closest to zero. Because of the equality test, a later tick
                    // wins a tie. In the example, the ticks run -0.012, 0.0024, 0.0168 and so on,
                    // so nearZero is 0.0024.
                    for (i in 0..ySize) {
                        val value = cal_Min + i * cal_step
                        minGap = kotlin.math.min(minGap, abs(value))
                        if (minGap == abs(value)) {
                            nearZero = value
                        }
                        AppLogger.debug.e("recalculate", "[i=$i, value=$value]")
                    }

                    //重新计算最小和最大刻度
                    val re_cal_max: Double = cal_Max - nearZero
                    // Shifting both ends by nearZero keeps the step and puts a tick on zero. In
                    // the example, max 0.0576 and min -0.0144 give ticks of -0.0144, 0, 0.0144,
                    // 0.0288, 0.0432 and 0.0576.
                    val re_cal_min: Double = cal_Min - nearZero
                    AppLogger.debug.e(
                        "recalculate",
                        "re_cal=[max=$re_cal_max, min=$re_cal_min, nearZero=$nearZero]"
                    )

                    //输出重新计算的刻度值
                    for (i in 0..ySize) {
                        AppLogger.debug.e(
                            "recalculate",
                            "re_cal=[i=$i, value=${re_cal_min + i * cal_step}]"
                        )
                    }
                    // The rebuilt range replaces the raw one, and stepRatio takes the new step,
                    // which the flat-data branch uses on a later call.
                    maxValue = re_cal_max
                    minValue = re_cal_min
                    stepRatio = cal_step
                } else {
                    //上下各扩展3%
                    val delta = (maxValue - minValue) * 0.03
                    // Pads by 3% of the range. For example, max 0.10 and min -0.02 give a delta of
                    // 0.0036, so the range becomes 0.1036 to -0.0236. A positive min is instead
                    // pulled down to 0.0.
                    maxValue = if (maxValue > 0) maxValue + delta else maxValue
                    minValue = if (minValue > 0) 0.0 else minValue - delta
                }
            }
        }
        AppLogger.debug.e("chart_view", "max, min=[$maxValue, $minValue]")
    }

    /**
     * 设置相同类型的数据，即单线，默认线的颜色
     */
    fun setData(data: List<ReturnDetail>) {
        // Resets the range and label state before the new series is accumulated. Otherwise old
        // extremes would carry over into the new axis.
        maxValue = 0.0
        minValue = 0.0
        maxLabel = "88888"
        allZero = true
        firstLoad = true
        dataMap[Color.parseColor("#C60053")] = data
        accumulateData(data)
    }

    /**
     * The given maxValue seeds the maximum, so the axis top is at least that value. Each series is
     * then accumulated in map order, and the range is reshaped after each one.
     */
    fun setDataMap(dataMap: Map<Int, List<ReturnDetail>>, maxValue: Double) {
        this.maxValue = maxValue
        minValue = 0.0
        maxLabel = "88888"
        allZero = true
        firstLoad = true

        // Copies the entries, so later changes to the caller's map do not change which series are
        // drawn.
        this.dataMap.clear()
        this.dataMap.putAll(dataMap)

        val keyList = dataMap.keys
        for (key in keyList) {
            val detailList = dataMap[key]
            if (detailList != null) {
                accumulateData(detailList)
            }
        }
    }

    /**
     * Layout and drawing run in this order: the label column width, the y grid rows, the axes, the
     * dashed grid, the zero line, the y labels, and then each series with its x labels, path, fill
     * and cross line. The later steps reuse yList, labelWidth and leftY0Widget from the earlier
     * ones.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val mPaint = Paint()
        mPaint.color = lineColor
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = context.dpToPx(1.0f).toFloat()

        //设置画笔
        val tPaint = Paint()
        tPaint.textSize = context.spToPx(12f).toFloat()
        tPaint.isAntiAlias = true
        tPaint.color = context.getThemeColor(R.attr.list_sub_text)

        // The widest label is measured with a leading minus sign in symmetric mode, where negative
        // labels appear. labelWidth then sizes the left column.
        val suffix = if (yShowRate) "%" else ""
        val leftY0Widget: Float
        val sb = StringBuilder()
        if (axisMode == MODE_Y_SYMMETRIC) {
            sb.append('-')
        }
        val widestItem: String = sb.append(maxLabel).append(suffix).toString()

        val metrics = Paint.FontMetrics()
        // 获取文本的宽度和高度
        val labelWidth = tPaint.measureText(widestItem)
        tPaint.getFontMetrics(metrics)
        // Ascent height is used to center the y labels on their grid lines and to place the date
        // labels below the axis.
        val textH = abs(metrics.ascent)

        val labelGap = context.dpToPx(5.0f)
        val textGap = context.dpToPx(3.0f)

        //保存x值、y值坐标
        val xList: MutableList<Float> = arrayListOf()
        var yList: MutableList<Float> = arrayListOf()

        val num5x = context.dpToPx(3.0f)
        //刻度大小
        val num = (height - context.dpToPx(30.0f)) / ySize
        val topOffset = context.dpToPx(12.0f).toFloat()
        // yList[0] holds the bottom row, at ySize * num + topOffset, and later entries move up the
        // screen. Index i therefore matches the value minValue + i * itemValue. In the example,
        // 282 is the bottom row and 12 is the top row.
        var j = ySize
        while (j >= 0) {
            //保存y的坐标值
            yList.add(j * num + topOffset)
            j--
        }
        val bottomY = yList[0]

        //图表左边界
        leftY0Widget = if (yCoordinateValueLeft) (labelGap + labelWidth) else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f, context.resources.displayMetrics
        ).toDouble().plus(0.5).toInt().toFloat()
        // With labels on the left, the plot starts after the label column plus a 5dp gap.
        // Otherwise it starts after a 2dp margin, and the labels are drawn at the right edge.
        chartLeft = leftY0Widget
        baseY = bottomY

        //绘制x0
        var y0 = bottomY
        // The x axis runs along the bottom row, and the y axis runs from the top of the view down
        // to it at chartLeft.
        canvas?.drawLine(leftY0Widget, bottomY, width.toFloat(), bottomY, mPaint)
        //绘制y0
        canvas?.drawLine(leftY0Widget, 0f, leftY0Widget, bottomY, mPaint)
        // The dash pattern is 3dp on and 3dp off, used for the horizontal grid lines.
        val dashGap = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 3f, context.resources.displayMetrics
        ).toDouble().plus(0.5).toInt().toFloat()
        //虚线
        val effects = DashPathEffect(
            floatArrayOf(
                dashGap,
                dashGap,
                dashGap,
                dashGap
            ), 1f
        )
        val dashPaint = Paint()
        dashPaint.color = dashLineColor
        dashPaint.isAntiAlias = true
        dashPaint.style = Paint.Style.STROKE
        dashPaint.strokeWidth =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
                .plus(0.5).toInt().toFloat()
        dashPaint.pathEffect = effects
        //计算0点的y位置, minValue / itemValue * num + yList[0], 以0为基准，并已对齐至刻度线
        val itemValue = yItemValue
        // Pixel y of value zero, found by moving up from the bottom row by -minValue / itemValue
        // steps. For example, min -0.0144, step 0.0144 and num 54 put zero at 282 - 54 = 228,
        // which is yList[1].
        val offsetY0 = yList[0] + (minValue / itemValue * num)
        // Reference height for the closeness tests below, where a distance is expressed as a
        // fraction of it.
        val chartHeight = height -
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.resources.displayMetrics)
                    .plus(0.5).toInt()
        //根据刻度值，绘制水平刻度虚线，忽略掉距离小于5%高度的刻度虚线
        for (i in 1 until yList.size) {
            val y = yList[i]
            val offsetRatio = (abs(y.toDouble() - offsetY0) / chartHeight)
            AppLogger.debug.e("chart_view", "offsetRatio=$offsetRatio, y=$y, y0=$offsetY0, canvasHeight=$chartHeight")
            if (offsetRatio > 0.05) {
                val dashPath = Path()
                dashPath.moveTo(leftY0Widget, y)
                dashPath.lineTo(width.toFloat(), y)
                canvas?.drawPath(dashPath, dashPaint)
            }
        }
        //绘制y轴的0刻度虚线
        val bottomYRatio = (abs(bottomY.toDouble() - offsetY0) / chartHeight)
        AppLogger.debug.e("chart_view", "bottomYRatio=$bottomYRatio, y=$bottomY, y0=$offsetY0, canvasHeight=$chartHeight")
        // The zero dash line and its label are drawn only when zero lies more than 3% of the
        // height above the baseline, where the x axis does not already mark it.
        if (bottomYRatio > 0.03) {
            val dashPath = Path()
            dashPath.moveTo(leftY0Widget, offsetY0.toFloat())
            dashPath.lineTo(width.toFloat(), offsetY0.toFloat())
            canvas?.drawPath(dashPath, dashPaint)
            val text = if (yShowRate) "0.00%" else PercentParser.calPercentText("0", decimalDigits)
            // Right-aligns the zero label against the label column, at the same edge as the other
            // left-side labels.
            val x = (labelWidth - 0 - tPaint.measureText(text))
            y0 = (abs(metrics.ascent*0.5) + offsetY0).toFloat()
            //根据0的位置，决定0值的y方向位置
            val resultY = bottomY - textH / 2 - textGap
            // Keeps the zero label at least half a text height plus 3dp above the baseline, so it
            // does not overlap the bottom label.
            if (y0 > resultY) {
                y0 = resultY
            }
            canvas?.drawText(text, x, y0, tPaint)
        }

        //描绘刻度 0.00%  2.00%  4.00%  6.00%  8.00%
        if (dataMap.isNotEmpty()) {
            // Labels each grid row with minValue + i * itemValue. For the example range, these are
            // -0.0144, 0, 0.0144 and so on, formatted as a rate or as a percentage with
            // decimalDigits.
            yList.forEachIndexed { i, y1 ->
                val numValue = if (axisMode == MODE_Y_STEP) {
                    minValue+i*itemValue
                } else {
                    minValue + i * itemValue
                }
                // When every value is zero, only the bottom row shows a formatted value. The other
                // rows show "0.00%" in rate mode or nothing.
                val itemText = if (allZero && i > 0) {
                    if (yShowRate) "0.00%" else ""
                } else {
                    if (yShowRate) PercentParser.formatRate(numValue) else PercentParser.calPercent(numValue, decimalDigits)
                }
                // Text longer than maxLabel drops to 11sp so it fits the column measured at 12sp.
                // The size is restored to 12sp after the loop.
                tPaint.textSize = (if (itemText.length > maxLabel.length) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, context.resources.displayMetrics) else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)).toInt().toFloat()
                if (yCoordinateValueLeft) {
                    val x = (labelWidth - 0 - tPaint.measureText(itemText)).toFloat()
                    y0 = textH / 2 + y1
                    val offsetRatio1 = (abs(y1.toDouble() - offsetY0) / chartHeight)
                    AppLogger.debug.e("chart_view", "offsetRatio=$offsetRatio1, y=$y1, y0=$offsetY0, i=$i, itemText=$itemText")
                    // The bottom label is always drawn. Other rows within 5% of the zero line are
                    // skipped, because the zero label occupies that space.
                    if (i == 0) {
                        canvas?.drawText(itemText, x, y0, tPaint)
                    } else {
                        if (offsetRatio1 > 0.05) {
                            canvas?.drawText(itemText, x, y0, tPaint)
                        }
                    }
                } else {
                    // With labels on the right, each label ends at the view's right edge and sits
                    // 3dp above its grid line.
                    val x = (width - tPaint.measureText(itemText)).toFloat()
                    y0 = y1 - textGap
                    //绘制y轴刻度字符
                    canvas?.drawText(itemText, x, y0, tPaint)
                }
            }
            //恢复字体大小
            tPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics).toInt()
                .toFloat()
            // Draws each series in map order. Only index 0 fills xList and draws the date labels,
            // and later series reuse the first series' x slots.
            dataMap.keys.forEachIndexed { index, curColor ->
                dataMap[curColor]?.let {dataList ->
                    val subDataList = arrayListOf<ReturnDetail>()
                    subDataList.addAll(dataList)
                    if (index == 0) {
                        //x刻度
                        val count = subDataList.size
                        mPaint.textSize = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            12f,
                            context.resources.displayMetrics
                        ).toDouble().plus(0.5).toInt().toFloat()
                        if (count > 0) {
                            val scaleList: MutableList<Int> = arrayListOf()
                            // Picks the first and last index plus mXShowNum - 2 increments in
                            // between. Example: 30 points and mXShowNum 4 give an increment of
                            // 10, so the indices are 0, 29, 10 and 20. With no more points than
                            // mXShowNum, every point gets its label.
                            if (mXShowNum > 0 && count > mXShowNum) {
                                //首尾
                                scaleList.add(0)
                                scaleList.add(count - 1)
                                val increment = count/(mXShowNum-1)
                                for (idx in increment..(increment*(mXShowNum-2)) step(increment)) {
                                    scaleList.add(idx)
                                }
                            } else {
                                scaleList.addAll(0 until count)
                            }
                            //绘制x坐标的刻度值
                            val xValueOffset = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                0f,
                                context.resources.displayMetrics
                            ).toDouble().plus(0.5).toInt().toFloat()
                            //x方向每个点的间距
                            val eachX = (width.toFloat() - leftY0Widget - xValueOffset) / count
                            //刻度线的起点y值
                            val y0 = yList[0]
                            val y0Ex = y0 + num5x
                            var offsetWidth = 0f
                            var scaleGap = 0f
                            // Each point sits in the middle of its slot. For example, an available
                            // width of 900 with 30 points gives slots of 30, and the first point
                            // is at chartLeft + 15.
                            for (idx in 0 until count) {
                                //刻度线的x坐标
                                val tickX = leftY0Widget + (idx + 0.5f) * eachX
                                xList.add(tickX)
                                val detail = subDataList[idx]
                                val tDate = detail.date
                                val dateTextWidth = tPaint.measureText(tDate)
                                // With mXShowNum set, the chosen dates are laid left to right by
                                // their accumulated width plus a gap, rather than at their tick x.
                                // The gap comes once from the first date's width; for example,
                                // (900 - 4 * 60) / 3 = 220.
                                if (mXShowNum > 0) {
                                    if (scaleGap == 0f) {
                                        val totalWidth = (width - leftY0Widget - xValueOffset) - mXShowNum * dateTextWidth
                                        scaleGap = totalWidth / (mXShowNum-1)
                                    }
                                    if (scaleList.contains(idx)) {
                                        canvas?.drawText(tDate, leftY0Widget+offsetWidth, y0Ex + textGap + textH, tPaint)
                                        offsetWidth += dateTextWidth
                                        offsetWidth += scaleGap
                                    }
                                } else {
                                    // Without mXShowNum, every point gets a 3dp tick mark and a
                                    // date centered under it.
                                    canvas?.drawLine(tickX, y0, tickX, y0Ex, mPaint)
                                    //绘制x轴刻度字符
                                    canvas?.drawText(tDate, tickX - dateTextWidth / 2, y0Ex + textGap + textH, tPaint)
                                }

                            }
                        }
                    }

                    val size1 = subDataList.size
                    val pointFList: MutableList<PointF> = arrayListOf()
                    subDataList.forEachIndexed { index1, returnDetail ->
                        //计算纵坐标y
                        var tmpY = 0.0
                        // Height above the baseline in grid steps from minValue. For example,
                        // 0.0288 with min -0.0144 and step 0.0144 is 3 steps, so y = 282 - 162 =
                        // 120. A zero step puts every point on the baseline.
                        if (itemValue != 0.0) {
                            tmpY = (returnDetail.dateReturn - minValue) / itemValue * num
                        }
                        val y1 = yList[0] - tmpY
                        // Points beyond the first series' length have no x slot, so they are left
                        // out of this series' path.
                        if (index1 < xList.size) {
                            val x = xList[index1]
                            //把每个点存起来
                            val pointF = PointF(x, y1.toFloat())
                            pointFList.add(pointF)
                        }
                        // Copies the first series' selected entry for the value and date tags
                        // drawn with the cross line.
                        if (index1 == selectedIndex && index == 0) {
                            selectedDetail = ReturnDetail(
                                returnDetail.date,
                                returnDetail.dateReturn
                            )
                        }
                    }
                    if (pointFList.isNotEmpty()) {
                        val linePaint = Paint()
                        linePaint.isAntiAlias = true
                        val path = Path()
                        val areaPath = Path() //用于构建填充区域的path

                        val minPointF = PointF()
                        minPointF.y = pointFList[0].y
                        val dotWidget = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
                            .plus(0.5).toInt().toFloat()
                        // The fill outline starts on the baseline, lifted 1dp, under the first
                        // point. It then follows each point lowered 1dp and returns along the
                        // baseline, so the fill stays inside the axis and the stroke.
                        areaPath.moveTo(pointFList[0].x, yList[0] - dotWidget)
                        pointFList.forEachIndexed { i, pointF ->
                            if (i != 0) {
                                //绘制路径
                                path.lineTo(pointF.x, pointF.y)
                            } else {
                                //初始化起点
                                path.moveTo(pointF.x, pointF.y)
                            }
                            areaPath.lineTo(pointF.x, pointF.y + dotWidget)
                            // Smallest pixel y, which is the highest point, where the gradient
                            // begins.
                            minPointF.y = min(minPointF.y, pointF.y)

                            // Updates the cross point from the first series at the selected index.
                            if (i == selectedIndex && index == 0) {
                                crossPoint.x = pointF.x
                                crossPoint.y = pointF.y
                            }
                        }
                        //填充面积区域
                        if (fillMode == FILL_MODE_AREA || fillMode == FILL_MODE_AREA_WITH_DOT) {
                            areaPath.lineTo(pointFList.last().x, yList[0] - dotWidget)
                            areaPath.lineTo(pointFList[0].x, yList[0] - dotWidget)
                            val areaPaint = Paint()
                            areaPaint.isAntiAlias = true
                            areaPaint.alpha = 200
                            areaPaint.style = Paint.Style.FILL

                            // A vertical gradient from the highest point down to the baseline. The
                            // start color holds until 40% of that span, it blends to the end color
                            // by 85%, and CLAMP extends the end colors beyond the span.
                            areaPaint.shader = LinearGradient(
                                0f,
                                minPointF.y,
                                0f,
                                yList[0],
                                intArrayOf(
                                    gradientStartColor, gradientEndColor
                                ),
                                floatArrayOf(0.4f, 0.85f),
                                Shader.TileMode.CLAMP
                            )

                            canvas?.drawPath(areaPath, areaPaint)
                            if (fillMode == FILL_MODE_AREA_WITH_DOT) {
                                //绘制小圆点
                                pointFList.forEach {
                                    val pointWidget = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics)
                                        .plus(0.5).toInt().toFloat()
                                    val dotPaint = Paint()
                                    dotPaint.color = dotColor
                                    dotPaint.isAntiAlias = true
                                    dotPaint.strokeWidth = mCurveLineWidth
                                    dotPaint.style = Paint.Style.FILL
                                    canvas?.drawCircle(it.x, it.y,pointWidget, dotPaint) //实心圆
                                }
                            }
                        }
                        linePaint.color = curColor
                        linePaint.style = Paint.Style.STROKE
                        linePaint.strokeWidth = mCurveLineWidth //线的宽度
                        // Points use the line paint, so their size follows mCurveLineWidth.
                        if (drawPoint) {
                            pointFList.forEach {
                                canvas?.drawPoint(it.x, it.y, linePaint)
                            }
                        }
                        canvas?.drawPath(path, linePaint)

                        //交叉线指示
                        if (crossLineVisible) {
                            val tPoint = crossPoint
                            val isFirstChart = index == 0
                            val chartItems = arrayListOf<ChartItem>()

                            dataMap.keys.forEach {
                                val detail = dataMap[it]
                                if (detail != null && detail.size > selectedIndex) {
                                    detail[selectedIndex].let {dt ->
                                        chartItems.add(ChartItem(it, "", dt.dateReturn, dt.date))
                                    }
                                } else {
                                    chartItems.add(ChartItem(it, "", 0.0))
                                }

                            }

                            crossLineListener?.onCrossLineChanged(crossLineVisible, chartItems)

                            // Only the first series draws the dashed cross lines and the tags, so
                            // they appear once per frame.
                            if (isFirstChart && canvas != null) {
                                //绘制虚线: 虚线线段的长度+间隔的长度
                                val dashLength = context.dpToPx(3.0f)
                                val num = dashLength
                                //虚线
                                val floatValues = floatArrayOf(num.toFloat(), dashLength.toFloat(), num.toFloat(), dashLength.toFloat())
                                val dashEffect = DashPathEffect(floatValues, 1f)
                                val crossLValue = context.dpToPx(1.0f).toFloat()
                                //设置画笔
                                val crossLinePaint = Paint()
                                crossLinePaint.color = context.getColor2(R.color.curve_blue1)
                                crossLinePaint.isAntiAlias = true
                                crossLinePaint.style = Paint.Style.STROKE
                                crossLinePaint.strokeWidth = crossLValue
                                crossLinePaint.pathEffect = dashEffect

                                //画水平虚线
                                val tPath = Path()
                                val y = tPoint.y
                                tPath.moveTo(chartLeft, y)
                                tPath.lineTo(canvas.width.toFloat(), y)
                                canvas.drawPath(tPath, crossLinePaint)

                                //画垂直虚线
                                var cursorX = tPoint.x
                                // Keeps the vertical line between chartLeft and the right edge
                                // minus its own stroke width.
                                if ((cursorX >= 0 && cursorX <= chartLeft)) {
                                    cursorX = chartLeft
                                } else if ((cursorX >= chartLeft && cursorX <= canvas.width-crossLValue)) {
                                    cursorX = tPoint.x
                                } else {
                                    cursorX = canvas.width-crossLValue
                                }
                                val yPath = Path()
                                yPath.moveTo(cursorX, baseY)
                                yPath.lineTo(cursorX, 0f)
                                canvas.drawPath(yPath, crossLinePaint)

                                //画交叉线左边的理财净值
                                selectedDetail?.let {
                                    val tagTextPaint = Paint()
                                    tagTextPaint.textSize = context.spToPx(12f).toFloat()
                                    tagTextPaint.isAntiAlias = true
                                    tagTextPaint.color = context.getColor2(R.color.white)
                                    val tagMetrics = Paint.FontMetrics()
                                    val itemText = if (yShowRate) PercentParser.formatRate(it.dateReturn) else PercentParser.calPercent(it.dateReturn, decimalDigits)
                                    val tagWidth = tagTextPaint.measureText(itemText)
                                    tagTextPaint.getFontMetrics(tagMetrics)
                                    val ascent = abs(tagMetrics.ascent)
                                    val textHeight = abs(tagMetrics.ascent - tagMetrics.top)
                                    val tagGap = context.dpToPx(5.0f)
                                    val tagPadding = context.dpToPx(3.0f)
                                    val tagPaint = Paint()
                                    tagPaint.isAntiAlias = true
                                    tagPaint.color = context.getColor2(R.color.curve_blue1)
                                    val radius = context.dpToPx(2.0f).toFloat()
                                    // The value tag is a rounded rectangle ending just left of
                                    // chartLeft, vertically centered on the horizontal cross line,
                                    // with the value text in white.
                                    canvas.drawRoundRect(
                                        RectF(
                                            chartLeft - tagGap - tagWidth - radius,
                                            y - ascent / 2 - radius,
                                            chartLeft - context.dpToPx(2.0f).toFloat(),
                                            y + ascent / 2 + radius), radius, radius, tagPaint
                                    )
                                    //写字
                                    canvas.drawText(itemText, chartLeft - tagGap-tagWidth, y + ascent / 2 - textHeight, tagTextPaint)


                                    //画交叉线下边的日期选择
                                    val text2Width = tagTextPaint.measureText(it.date)
                                    val factorX = context.dpToPx(3.0f)
                                    // The date tag is centered under the vertical line. When half
                                    // its width plus 3dp would pass the right edge, it is
                                    // right-aligned to the edge instead.
                                    var regionCX = cursorX + text2Width / 2 + factorX
                                    if (regionCX > canvas.width) {
                                        regionCX = canvas.width - text2Width - factorX.toFloat()
                                    } else {
                                        regionCX = cursorX - text2Width / 2
                                    }
                                    canvas.drawRoundRect(
                                        RectF(
                                            regionCX - radius,
                                            baseY + tagPadding + context.dpToPx(1.0f),
                                            text2Width + regionCX + radius,
                                            tagPadding * 2 + baseY + ascent + radius
                                        ), radius, radius, tagPaint)

                                    //画交叉线下边的日期
                                    canvas.drawText(it.date, regionCX, tagPadding * 2 + baseY + ascent - textHeight, tagTextPaint)
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * 选中的单元详情
     */
    private var selectedDetail: ReturnDetail? = null

    //交叉线追踪
    private var crossLineVisible = false

    //在移动中触发交叉线显示
    var triggerCrossLineInMove = false

    //触摸是否移动
    private var touchMoved = false

    //横坐标显示刻度的数目
    var mXShowNum = 0

    /**
     * event is asserted non-null. On every action, the parent is asked not to intercept while the
     * cross line is visible, so horizontal drags move the selection instead of scrolling a parent.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event!!.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                touchMoved = false
                crossPoint.x = event.x

                parent.requestDisallowInterceptTouchEvent(crossLineVisible)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {

                // A tap while the cross line is visible hides it. A tap while it is hidden shows
                // it and selects the point under the finger. A drag that began while it was hidden
                // shows it only when triggerCrossLineInMove is set.
                if (crossLineVisible && !touchMoved) {
                    crossLineVisible = false
                    crossLineListener?.onCrossLineChanged(crossLineVisible, arrayListOf())
                } else if (!crossLineVisible) {
                    if (triggerCrossLineInMove || !touchMoved) {
                        crossLineVisible = true
                    }
                    selectedIndex = indexForX(event.x)
                }

                parent.requestDisallowInterceptTouchEvent(crossLineVisible)
                invalidate()

                //在十字线显示的条件下，200ms后自动消失
                if (ServerManager.isCrossLineDismissActionUp() && crossLineVisible) {
                    this.postDelayed(Runnable { this@DataChartView.hideCrossLine() }, 200)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val offsetX = event.x - downX
                val offsetY = event.y - downY
                val factor = 1f
                // Movement of more than 1 px in either direction counts as a drag. The selection
                // then follows the finger, and the line can be shown if triggerCrossLineInMove is
                // set.
                if ((offsetX > factor || offsetX < -factor) || (offsetY > factor || offsetY < -factor)) {
                    if (!crossLineVisible && triggerCrossLineInMove) {
                        crossLineVisible = true
                    }
                    crossPoint.x = event.x
                    selectedIndex = indexForX(event.x)
                    touchMoved = true
                } else {
                    touchMoved = false
                }

                parent.requestDisallowInterceptTouchEvent(crossLineVisible)

                val offset: Float = event.x
                val offsetY1: Float = event.y
                // Redraws only while the finger is inside the plot area and the cross line is
                // visible.
                if (offset >= chartLeft
                    && offset <= width && offsetY1 > 0f && offsetY1 <= baseY && crossLineVisible
                ) {
                    invalidate()
                }
                return true
            }
            else -> {
            }
        }
        // Returns true for every action, so this view receives the whole gesture after
        // ACTION_DOWN.
        return true
    }

    /**
     * Hides the cross line, tells the listener with an empty item list, and redraws without the
     * line and tags.
     */
    fun hideCrossLine() {
        crossLineVisible = false
        crossLineListener?.onCrossLineChanged(crossLineVisible, arrayListOf())
        invalidate()
    }


    //交叉线监听
    var crossLineListener: CrossLineListener? = null

    /**
     * Called with the visibility and, when visible, one item per series keyed by its line color.
     * It can be called several times per frame, once for each series drawn.
     */
    interface CrossLineListener {
        fun onCrossLineChanged(visible: Boolean, items: List<ChartItem>)
    }

    /**
     * The mode constants are private, so callers set axisMode and fillMode with the raw values 0,
     * 1 and 2 shown here.
     */
    companion object {
        private const val MODE_Y_NORMAL = 0

        private const val MODE_Y_STEP = 1

        private const val MODE_Y_SYMMETRIC = 2

        private const val FILL_MODE_AREA = 1

        private const val FILL_MODE_AREA_WITH_DOT = 2
    }
}
