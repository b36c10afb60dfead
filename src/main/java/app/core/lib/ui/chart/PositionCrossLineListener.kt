package app.core.lib.ui.chart

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.common.ResourceUtils
import app.network.api.CoroutineLauncher.PercentParser
import cn.taldetix.pegasusinvest.ui.base.widget.DataChartView
import cn.taldetix.pegasusinvest.ui.investment.ProductPageFragment
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceFragment.ChartItem
import com.lighthorse.tmzt.R

/**
 * The readout of the position chart's cross line: the touched day and its stock position, in a
 * line placed just above the chart (same side margins) inside the chart's container. It keeps its
 * space while hidden, so the chart does not move under the finger.
 */
class PositionCrossLineListener(
    fragment: ProductPageFragment,
    chartParams: LinearLayout.LayoutParams,
    marginX: Int,
    container: LinearLayout
) : DataChartView.CrossLineListener {

    /**
     * INVISIBLE rather than GONE, so the line's height stays reserved while no day is touched.
     */
    private val readout = TextView(fragment.requireContext()).apply {
        textSize = 12f
        setSingleLine()
        setTextColor(ResourceUtils.getThemeColor(context, R.attr.list_sub_text))
        visibility = View.INVISIBLE
    }
    private val positionText = fragment.getString(R.string.position_stock)

    init {
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.marginStart = marginX
        lp.marginEnd = marginX
        // Defaults to the end of the container when no child carries chartParams.
        var index = container.childCount
        for (i in 0 until container.childCount) {
            // Matched by identity on the params object, not by equality. If several children share
            // it, the last one wins.
            if (container.getChildAt(i).layoutParams === chartParams) index = i
        }
        // Inserting at the chart's own index pushes the chart down one place, so the readout sits
        // directly before it.
        container.addView(readout, index, lp)
    }

    override fun onCrossLineChanged(visible: Boolean, items: List<ChartItem>) {
        // Only the first item is shown. An empty list hides the readout like a hidden cross line.
        val item = items.firstOrNull()
        if (visible && item != null) {
            // The chart calls this on every redraw: the text is set only when it changes.
            val text = item.date + "  " + String.format(positionText, PercentParser.formatRate(item.yieldValue))
            if (text != readout.text.toString()) readout.text = text
            readout.visibility = View.VISIBLE
        } else {
            readout.visibility = View.INVISIBLE
        }
    }
}
