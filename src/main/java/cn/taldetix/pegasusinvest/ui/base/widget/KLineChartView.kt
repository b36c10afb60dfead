/*
 * Draws a daily K-line from the bars given to setKLineData, and lets a tap or drag pick one bar.
 * Touch events go through focus(), which turns an x position into focusIndex, reports that bar's
 * MA values through reportMa and asks for a redraw. onDraw scales every price and positive MA into
 * the space between the price labels and the date labels. bars, focusIndex and crossLineVisible
 * are the state that touch handling and drawing share.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import cn.taldetix.pegasusinvest.data.model.KLineBean
import com.lighthorse.tmzt.R

/**
 * Daily K-line: candles from open/high/low/close in the theme's up/down colours, the MA5/10/20
 * lines, the buy/sell marks of each bar and a cross line that follows the touch. The MA values of
 * the focused bar (the touched one, else the last) are reported through [MaCallback].
 */
class KLineChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Receives strings already formatted by ma(): two decimals, or "--".
     */
    interface MaCallback {
        fun onMaValues(ma5: String, ma10: String, ma20: String)
    }

    /**
     * A private copy, so later changes to the caller's list do not affect drawing until
     * setKLineData runs again.
     */
    private var bars: List<KLineBean> = emptyList()
    private var maCallback: MaCallback? = null
    /**
     * -1 means no bar is focused, and reportMa then falls back to the last bar.
     */
    private var focusIndex = -1

    /** Whether the cross line of the touched bar is drawn. */
    var crossLineVisible = false

    /**
     * Converts dp to pixels for the 1dp stroke, the 10dp text and the 4dp drag slop.
     */
    private val density = resources.displayMetrics.density
    private val upColor: Int
    private val downColor: Int
    private val textColor: Int
    private val maColors = intArrayOf(Color.rgb(0xF5, 0xA6, 0x23), Color.rgb(0x41, 0x8F, 0xDE), Color.rgb(0xBD, 0x10, 0xE0))
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = density; textSize = 10 * density }

    init {
        // getColor indices 0, 1 and 2 follow the order of this attribute array, and each fallback
        // applies when the theme lacks that attribute.
        val a = context.obtainStyledAttributes(intArrayOf(R.attr.up_color, R.attr.down_color, R.attr.list_sub_text))
        upColor = a.getColor(0, Color.RED)
        downColor = a.getColor(1, Color.rgb(0x1A, 0xAA, 0x3A))
        textColor = a.getColor(2, Color.GRAY)
        a.recycle()
    }

    /**
     * Clears the focus, so a cross line left visible is not drawn until a bar is touched again.
     */
    fun setKLineData(data: List<KLineBean>) {
        bars = ArrayList(data)
        focusIndex = -1
        reportMa()
        invalidate()
    }

    fun setUpdateMaCallback(callback: MaCallback) {
        maCallback = callback
    }

    /**
     * For example, 12.345 gives "12.35", while 0 or a negative value gives "--".
     */
    private fun ma(value: Double) = if (value > 0) String.format("%.2f", value) else "--"

    private fun reportMa() {
        // Uses the focused bar only while the cross line is shown; with an empty list getOrNull
        // returns null and nothing is reported.
        val bar = bars.getOrNull(if (crossLineVisible && focusIndex >= 0) focusIndex else bars.size - 1) ?: return
        maCallback?.onMaValues(ma(bar.ma5), ma(bar.ma10), ma(bar.ma20))
    }

    /**
     * coerceAtLeast avoids dividing by zero when there are no bars. For example, 300px of content
     * over 60 bars gives 5px per bar.
     */
    private fun barWidth() = (width - paddingLeft - paddingRight).toFloat() / bars.size.coerceAtLeast(1)

    private var downX = 0f
    private var moved = false

    private fun focus(x: Float) {
        // With paddingLeft 10, a 5px bar and x 37: 27/5 = 5.4, which becomes index 5. Touches
        // outside the bars are clamped to the first or last index.
        focusIndex = ((x - paddingLeft) / barWidth()).toInt().coerceIn(0, bars.size - 1)
        reportMa()
        invalidate()
    }

    /**
     * A tap shows the cross line on the tapped bar, or hides it when shown; a drag moves a shown
     * cross line (the page does not scroll meanwhile) and otherwise is left to the page.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without bars, focus() would call coerceIn(0, -1), which throws, so the touch is left to
        // View.
        if (bars.isEmpty()) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                moved = false
                // While the cross line is shown, the parent may not intercept, so drags stay here;
                // while it is hidden, the parent may take the gesture.
                parent?.requestDisallowInterceptTouchEvent(crossLineVisible)
            }
            // A drag starts after more than 4dp of movement; after that, every move refocuses.
            MotionEvent.ACTION_MOVE -> if (crossLineVisible && (moved || abs(event.x - downX) > density * 4)) {
                moved = true
                focus(event.x)
            }
            // Only a gesture that never became a drag toggles the line and focuses the tapped bar.
            MotionEvent.ACTION_UP -> if (!moved) {
                crossLineVisible = !crossLineVisible
                focus(event.x)
                performClick()
            }
        }
        // Claiming every action keeps the gesture's later MOVE and UP events coming to this view.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bars.isEmpty()) return
        // One text line above the plot holds the max label and two below hold the min label and
        // dates; markH keeps B/S marks inside the plot.
        val textH = paint.textSize * 1.5f
        val top = paddingTop + textH
        val bottom = height - paddingBottom - textH * 2
        val markH = textH
        var max = bars.maxOf { it.high }
        var min = bars.minOf { it.low }
        // Positive MAs widen the range so their lines stay inside the plot.
        for (b in bars) for (m in doubleArrayOf(b.ma5, b.ma10, b.ma20)) if (m > 0) { max = maxOf(max, m); min = minOf(min, m) }
        // If all prices are equal, range 1.0 avoids dividing by zero and every y lands on
        // chartBottom.
        val range = if (max > min) max - min else 1.0
        val chartTop = top + markH
        val chartBottom = bottom - markH
        // min maps to chartBottom and max to chartTop; with min 10, max 20, top 40 and bottom 240,
        // a price of 15 maps to 140.
        fun y(v: Double) = (chartBottom - (v - min) / range * (chartBottom - chartTop)).toFloat()
        val w = barWidth()
        fun cx(i: Int) = paddingLeft + w * i + w / 2

        paint.style = Paint.Style.FILL
        bars.forEachIndexed { i, b ->
            val up = if (b.close != b.open) b.close > b.open else b.close >= b.lastClose
            paint.color = if (up) upColor else downColor
            val x = cx(i)
            canvas.drawLine(x, y(b.high), x, y(b.low), paint)
            val bodyTop = y(maxOf(b.open, b.close))
            // At least 1px tall, so a bar whose open equals its close stays visible.
            val bodyBottom = maxOf(y(minOf(b.open, b.close)), bodyTop + 1)
            canvas.drawRect(x - w * 0.35f, bodyTop, x + w * 0.35f, bodyBottom, paint)
            // buy marks under the bar, sell marks above it
            b.record?.forEach { t ->
                paint.color = if (t.type == 0) upColor else downColor
                val label = if (t.type == 0) "B" else "S"
                val ty = if (t.type == 0) y(b.low) + markH else y(b.high) - markH / 3
                canvas.drawText(label, x - paint.measureText(label) / 2, ty, paint)
            }
        }

        paint.style = Paint.Style.STROKE
        for (k in 0..2) {
            paint.color = maColors[k]
            // An MA of 0 or below resets started, so lines join only consecutive bars that have
            // values.
            var lastX = 0f
            var lastY = 0f
            var started = false
            bars.forEachIndexed { i, b ->
                val m = when (k) { 0 -> b.ma5; 1 -> b.ma10; else -> b.ma20 }
                if (m > 0) {
                    if (started) canvas.drawLine(lastX, lastY, cx(i), y(m), paint)
                    lastX = cx(i); lastY = y(m); started = true
                } else started = false
            }
        }

        paint.style = Paint.Style.FILL
        paint.color = textColor
        // Subtracting the descent keeps each label's glyphs above its baseline row.
        canvas.drawText(String.format("%.2f", max), paddingLeft.toFloat(), top - paint.descent(), paint)
        canvas.drawText(String.format("%.2f", min), paddingLeft.toFloat(), bottom + textH - paint.descent(), paint)
        val first = bars.first().date
        val last = bars.last().date
        canvas.drawText(first, paddingLeft.toFloat(), height - paddingBottom - paint.descent(), paint)
        canvas.drawText(last, width - paddingRight - paint.measureText(last), height - paddingBottom - paint.descent(), paint)

        // Drawn in the text colour the paint still holds: a vertical line through the bar's
        // centre, a horizontal line at its close, and a date and close label right-aligned.
        if (crossLineVisible && focusIndex in bars.indices) {
            val b = bars[focusIndex]
            val x = cx(focusIndex)
            val yc = y(b.close)
            canvas.drawLine(x, top, x, bottom, paint)
            canvas.drawLine(paddingLeft.toFloat(), yc, (width - paddingRight).toFloat(), yc, paint)
            val label = b.date + " " + String.format("%.2f", b.close)
            canvas.drawText(label, width - paddingRight - paint.measureText(label), bottom + textH - paint.descent(), paint)
        }
    }
}
