/*
 * Checks a chart view and a page indicator under Robolectric by laying each out at a fixed size
 * and drawing it on a bitmap canvas. The drawn helper subclasses Canvas to record each text with
 * its left and right x, and each rounded rect, so the tests assert on what was painted rather than
 * on pixels. The chart test sets two curves, hosts the view in a sized parent and draws it once
 * before mapping positions or dispatching taps. A listener collects every cross-line report in
 * order, and the tests read the last one. The label test loops over point counts, and the
 * indicator test draws the indicator's first child on its own.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import cn.taldetix.pegasusinvest.data.model.ReturnDetail
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceFragment.ChartItem
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataChartViewTest {

    /**
     * Wraps the Robolectric application in the app's light theme so the view can resolve themed
     * attributes when it is constructed.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Light)

    /**
     * Builds the point for day i with a zero-padded January date: i = 0 gives 2024-01-01 and i = 9
     * gives 2024-01-10. The tests use at most 30 points, so the largest day is 30.
     */
    private fun detail(i: Int, value: Double) = ReturnDetail("2024-01-${(i + 1).toString().padStart(2, '0')}", value)

    /** Draws [view] at [w] x [h] and gives the texts drawn with their left and right x, and the round rects. */
    private fun drawn(view: View, w: Int, h: Int): Pair<List<Triple<String, Float, Float>>, List<RectF>> {
        val texts = mutableListOf<Triple<String, Float, Float>>()
        val rects = mutableListOf<RectF>()
        // Backed by a real bitmap, but only this drawText overload and drawRoundRect are recorded.
        // Text drawn through any other overload does not appear in the list.
        val canvas = object : Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // The right edge is x plus the measured width, for example a label at x = 900 that
                // measures 80 px ends at 980. This equals the text's right edge only when the
                // paint is left-aligned.
                texts.add(Triple(text, x, x + paint.measureText(text)))
            }
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                // Copies the rect so that later changes to the caller's instance cannot alter what
                // was recorded.
                rects.add(RectF(rect))
            }
        }
        // Exact measure specs and a layout fix the view at w by h before it draws; a view that was
        // never measured would draw at size zero.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        view.draw(canvas)
        return texts to rects
    }

    private fun touch(view: View, action: Int, x: Float) {
        // Down time and event time are both now, y = 100 lies inside the 600-high views used here,
        // and the meta state is 0.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100f, 0))
    }

    @Test
    fun touchedPositionMapsToThePointsOfThatDay() {
        val view = DataChartView(context, null)
        // There are 20 rising points on the first curve and 10 falling ones on the second, so days
        // 10 to 19 exist only on the first.
        val first = (0 until 20).map { detail(it, it / 100.0) }
        val second = (0 until 10).map { detail(it, -it / 100.0) }
        view.setDataMap(linkedMapOf(0xFF0000 to first, 0x0000FF to second), 0.0)
        val parent = FrameLayout(context)
        // The view gets 1000 by 600 inside a parent, which is measured, laid out and drawn once
        // before any mapping is checked.
        parent.addView(view, FrameLayout.LayoutParams(1000, 600))
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 1000, 600)
        val canvas = Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888))
        view.draw(canvas)

        // x maps proportionally over the plot, clamped to the first and the last point
        assertEquals(0, view.indexForX(-50f))
        assertEquals(19, view.indexForX(5000f))
        // Samples x from 0 to 1000 every 50 px, which gives 21 positions. The indexes must never
        // decrease and must take more than ten distinct values, so the mapping spreads over the
        // days instead of snapping to the ends.
        val indexes = (0..1000 step 50).map { view.indexForX(it.toFloat()) }
        assertEquals(indexes.sorted(), indexes)
        assertTrue(indexes.toSet().size > 10)

        val reports = mutableListOf<Pair<Boolean, List<ChartItem>>>()
        // Records every report in order; the last entry is the state after the latest tap.
        view.crossLineListener = object : DataChartView.CrossLineListener {
            override fun onCrossLineChanged(visible: Boolean, items: List<ChartItem>) {
                reports.add(visible to items)
            }
        }
        // a tap shows the cross line at the tapped day: one item per curve, in curve order
        val x = 700f
        // The index is read before tapping, so the expected values can be taken from the data of
        // the same day.
        val index = view.indexForX(x)
        touch(view, MotionEvent.ACTION_DOWN, x)
        touch(view, MotionEvent.ACTION_UP, x)
        // The view is drawn again after the tap, before the last report is read.
        view.draw(canvas)
        val (visible, items) = reports.last()
        assertTrue(visible)
        // The items follow the map's insertion order of colour keys.
        assertEquals(listOf(0xFF0000, 0x0000FF), items.map { it.colorValue })
        assertEquals(first[index].dateReturn, items[0].yieldValue, 1e-9)
        assertEquals(first[index].date, items[0].date)
        // the shorter curve has no point that day
        assertEquals(0.0, items[1].yieldValue, 1e-9)

        // a second tap hides it and reports no items
        touch(view, MotionEvent.ACTION_DOWN, x)
        touch(view, MotionEvent.ACTION_UP, x)
        assertFalse(reports.last().first)
        assertTrue(reports.last().second.isEmpty())
    }

    @Test
    fun xDatesOfFewPointsAreAllShownAndOnlyMXShowNumOfMore() {
        // Each pair gives a point count and the number of date labels expected with mXShowNum = 4.
        // Counts of up to 4 show every date, and larger counts show exactly 4.
        for ((points, dates) in listOf(3 to 3, 4 to 4, 5 to 4, 8 to 4, 30 to 4)) {
            val view = DataChartView(context, null)
            view.mXShowNum = 4
            view.setDataMap(linkedMapOf(0xFF0000 to (0 until points).map { detail(it, it / 100.0) }), 0.0)
            // Date labels are picked out of all drawn texts by their year prefix, so axis values
            // and other texts are ignored.
            val labels = drawn(view, 1000, 600).first.filter { it.first.startsWith("2024-") }
            assertEquals("$points points", dates, labels.size)
            // Every label's right edge must stay within the 1000 px width, with half a pixel of
            // tolerance for float rounding.
            assertTrue("$points points", labels.all { it.third <= 1000.5f })
        }
    }

    @Test
    fun pageBarShowsTheSelectedPageAsItsPart() {
        val indicator = PagerIndicator(context, null)
        indicator.updateIndicator(4, 0, 2)
        indicator.setSelectedItem(2)
        // Only the indicator's first child is drawn, so the recorded rects belong to the bar
        // alone.
        val bar = indicator.getChildAt(0)
        // the whole bar, then the selected page: the third quarter
        val rects = drawn(bar, 400, 20).second
        assertEquals(RectF(0f, 0f, 400f, 20f), rects[0])
        assertEquals(RectF(200f, 0f, 300f, 20f), rects[1])
    }
}
