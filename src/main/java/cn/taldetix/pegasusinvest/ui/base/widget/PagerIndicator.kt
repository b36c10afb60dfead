/*
 * Draws a horizontal, centered row that marks which of several pages is current, in one of three
 * styles chosen by the mode passed to updateIndicator. Mode 0 adds one child per page with the
 * selected or normal drawable as background. Mode 1 adds one child per page painted by a
 * DotDrawer: a wider rounded bar for the selected page and a circle for the rest. Mode 2 adds a
 * single wide child whose PageDrawer paints a track and fills the selected page's segment.
 * updateIndicator rebuilds all children, while setSelectedItem only repaints the existing ones, so
 * it works on whatever the last updateIndicator built.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import app.common.ResourceUtils
import com.lighthorse.tmzt.R

/**
 * 指示器
 */
class PagerIndicator : LinearLayout {

    /**
     * 绘制属性的△矩形圆角   ○
     */
    private var rectCircleColor: Int = 0

    /**
     * 默认颜色
     */
    private var defaultColor: Int = 0

    /**
     * 选中颜色
     */
    private var selectedColor: Int = 0

    /**
     * Display style of the current children: 0 for drawable backgrounds, 1 for one DotDrawer per
     * page, 2 for one PageDrawer bar; setSelectedItem branches on it.
     */
    private var mode: Int = 0

    /**
     * Page count of the last updateIndicator call; in mode 2 the one bar view stands for them all.
     */
    private var pageCount: Int = 1
    /**
     * Drawable属性的△矩形圆角   ○
     */
    private var normalDrawableId: Int = R.drawable.shape_circle_gray_8dp
    /**
     * Background resource for the selected child in mode 0, read both when building children and
     * in setSelectedItem.
     */
    private var selectedDrawableId: Int = R.drawable.shape_circle_dark_gray_8dp

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // The circle color and the default color come from the same theme attribute, so mode 1
        // dots and the mode 2 track match by default.
        setRectCircleColor(ResourceUtils.getThemeColor(context,R.attr.indicator_rect_circle))
        setDefaultColor(ResourceUtils.getThemeColor(context,R.attr.indicator_rect_circle))
        setSelectedColor(ResourceUtils.getThemeColor(context,R.attr.indicator_rect_round_selected))
        // Starts with one mode 0 child so the view is not empty before a caller sets the real page
        // count.
        updateIndicator(1, 0, 0)
    }

    /**
     * 设置默认（未选中）颜色
     */
    fun setDefaultColor(defaultColor: Int) {
        this.defaultColor = defaultColor
    }

    fun setNormalDrawableId(normalDrawableId: Int) {
        this.normalDrawableId = normalDrawableId
    }

    fun setRectCircleColor(@ColorInt color: Int) {
        this.rectCircleColor = color
    }

    fun setSelectedColor(selectedColor: Int) {
        this.selectedColor = selectedColor
    }

    fun setSelectedDrawableId(selectedDrawableId: Int) {
        this.selectedDrawableId = selectedDrawableId
    }

    /**
     *
     * @param pageCount 切换的fragment数量
     * @param pagerPosition 当前选中的哪个fragment
     * @param mode indicator显示形式
     */
    fun updateIndicator(pageCount: Int, pagerPosition: Int, mode: Int) {
        this.mode = mode
        removeAllViews()
        // Count and position are clamped rather than rejected. A count of 0 or less becomes 1, and
        // a position outside 0..count-1 becomes 0, so updateIndicator(3, 5, 1) builds three dots
        // with the first one selected.
        val count = if (pageCount <= 0) 1 else pageCount
        this.pageCount = count
        val tPosition = when {
            pagerPosition >= count -> 0
            pagerPosition < 0 -> 0
            else -> pagerPosition
        }

        // Mode 2 uses one child for all pages, so it returns before the per-page loop.
        if (mode == 2) {
            val itemView =
                createItemView(mode, count, false)
            itemView.setAbsCustomCanvas(
                PageDrawer(
                    tPosition,
                    count,
                    defaultColor,
                    selectedColor
                )
            )
            addView(itemView)
            return
        }
        // For a mode other than 0, 1 or 2, the children get a size but no background or drawer.
        for (i in 0 until count) {
            val selected = i == tPosition
            val tview = createItemView(mode, count, selected)
            when (mode) {
                0 -> {
                    tview.setBackgroundResource(if (selected) selectedDrawableId else normalDrawableId)
                }
                1 -> {
                    tview.setAbsCustomCanvas(
                        DotDrawer(
                            selected,
                            rectCircleColor
                        )
                    )
                }
            }
            addView(tview)
        }
    }

    /**
     * Unlike updateIndicator, an out-of-range position is ignored here instead of being clamped to
     * 0. Mode 1 children are left unchanged because the loop has no branch for them.
     */
    fun setSelectedItem(position: Int) {
        val childCount = childCount
        // Mode 2 has a single child, so its positions run over the page count instead.
        val count = if (mode == 2) pageCount else childCount
        if (position < 0 || count <= position) {
            return
        }
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            when (mode) {
                0 -> {
                    childAt.setBackgroundResource(if (i == position) selectedDrawableId else normalDrawableId)
                }
                2 -> {
                    // The one bar is divided by the page count and the position's part is
                    // drawn selected.
                    if (childAt is CustomBgTextView) {
                        childAt.setAbsCustomCanvas(
                            PageDrawer(
                                position,
                                count,
                                defaultColor,
                                selectedColor
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Base for the painting strategies that CustomBgTextView calls from onDraw; the view hands
     * data back into draw, and color holds the drawer's main color.
     */
    abstract class ItemDrawer<T>(data: T) {
        var data: T

        @ColorInt
        var color = 0

        init {
            this.data = data
        }

        abstract fun draw(canvas: Canvas?, paint: Paint?, view: View?, data: T)
    }

    /**
     * 选中时绘制圆角矩形，未选中时绘制圆点
     */
    class DotDrawer(
        rounded: Boolean,
        rectCircleColor: Int
    ) : ItemDrawer<String>("") {
        /**
         * True draws a full-size rounded rectangle for the selected page; false draws a circle of
         * diameter min(width, height), centered in the view.
         */
        val rounded: Boolean

        override fun draw(canvas: Canvas?, paint: Paint?, view: View?, data: String) {
            val w = view!!.width
            val h = view.height

            paint!!.style = Paint.Style.FILL
            paint.color = color
            // Corner radius is 3dp converted to pixels and rounded to the nearest pixel; at
            // density 2.625, 7.875 + 0.5 truncates to 8.
            val r = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3f, (view.context
                    .resources.displayMetrics)
            ) + 0.5).toInt()


            if (rounded) {
                canvas!!.drawRoundRect(
                    RectF(0f, 0f, w.toFloat(), h.toFloat()),
                    r.toFloat(), r.toFloat(),
                    paint
                )
            } else {
                canvas!!.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint)
            }
        }

        init {
            this.rounded = rounded
            color = rectCircleColor
        }
    }

    /**
     * Paints the whole view as a rounded track in defaultColor, then overdraws the segment for
     * index in selectedColor. The inherited color field is set but draw does not read it.
     */
    class PageDrawer(
        index: Int,
        count: Int,
        private val defaultColor: Int,
        private val selectedColor: Int
    ) : ItemDrawer<String>("") {
        var index = 0
        var count = 0

        override fun draw(canvas: Canvas?, paint: Paint?, view: View?, data: String) {
            val w = view!!.width
            val h = view.height

            paint!!.style = Paint.Style.FILL
            paint.color = defaultColor
            val r = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3f, (view.context
                    .resources.displayMetrics)
            ) + 0.5).toInt()

            canvas!!.drawRoundRect(
                RectF(0f, 0f, w.toFloat(), h.toFloat()),
                r.toFloat(), r.toFloat(),
                paint
            )

            // Segment width uses integer division. With a 180-pixel view and count 5, each segment
            // is 36 pixels and index 2 fills 72 to 108. With 181 pixels, the extra pixel at the
            // right stays track color.
            val maxW = (view.width / count)
            val left = (maxW * index)
            paint.color = selectedColor

            canvas.drawRoundRect(
                RectF(
                    left.toFloat(),
                    0f,
                    (maxW * (index + 1)).toFloat(),
                    h.toFloat()
                ),
                r.toFloat(), r.toFloat(),
                paint
            )
        }

        init {
            // Clamping here keeps count at 1 or more, so the division in draw never sees zero.
            this.index = if (index < 0) 0 else index
            this.count = if (count <= 0) 1 else count
            color = this.defaultColor
        }
    }

    /**
     * TextView whose background is painted by an optional ItemDrawer before the normal text
     * drawing.
     */
    class CustomBgTextView : AppCompatTextView {
        /**
         * 自定义接口，实现背景绘制
         */
        private var drawer: ItemDrawer<String>? = null
        /**
         * One Paint is reused for every draw; each drawer sets its style to FILL and its own color
         * on each call, replacing the dark gray stroke from initPaint.
         */
        private var paint: Paint? = null

        constructor(context: Context) : super(context) {
            initPaint()
        }

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            initPaint()
        }

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
        ) {
            initPaint()
        }

        fun initPaint() {
            paint = Paint()
            paint!!.isAntiAlias = true
            paint!!.color = Color.DKGRAY
            paint!!.style = Paint.Style.STROKE
        }

        public override fun onDraw(canvas: Canvas) {
            // With no drawer, the view draws like a plain text view with whatever background it
            // has.
            if (drawer != null) {
                // Set transparent color
                setBackgroundColor(Color.TRANSPARENT)
                drawer!!.draw(canvas, paint, this, drawer!!.data)
            }
            super.onDraw(canvas)
        }

        fun setAbsCustomCanvas(iCustomCanvas: ItemDrawer<String>) {
            drawer = iCustomCanvas
            // postInvalidate only schedules the redraw, so the new drawer appears on a later
            // frame, and the call also works off the UI thread.
            postInvalidate()
        }
    }

    /**
     * Sizes come from 6dp (unit) and 4dp (indicatorSize) rounded to pixels, with half of 4dp as
     * each margin; at density 2 that is 12 and 8 pixels with 4-pixel margins. Mode 2 is 3 units
     * wide per page with no margins, so 5 pages give a 180 by 12 bar. Mode 1 is 24 by 8 when
     * selected and 8 by 8 otherwise, and any other mode is 12 by 12.
     */
    fun createItemView(
        mode: Int, pageCount: Int, selected: Boolean
    ): CustomBgTextView {
        val context = context
        val unit = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 6f,
            context.resources.displayMetrics
        ) + 0.5).toInt()
        val indicatorSize = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4f,
            context.resources.displayMetrics
        ) + 0.5).toInt()
        val cMagin = indicatorSize / 2

        val tview = CustomBgTextView(context)
        tview.layoutParams = when (mode) {
            2 -> {
                //连续且不重叠的指示器
                createLayoutParams(unit * 3 * pageCount, unit, 0, 0, 0, 0)
            }
            1 -> {
                createLayoutParams(
                    if (selected) (unit * 2) else indicatorSize, indicatorSize, cMagin,
                    cMagin, cMagin, cMagin
                )
            }
            else -> {
                createLayoutParams(unit, unit, cMagin, cMagin, cMagin, cMagin)
            }
        }
        return tview
    }

    fun createLayoutParams(
        w: Int,
        h: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ): LayoutParams {
        return LayoutParams(w, h).apply {
            leftMargin = left
            rightMargin = right
            topMargin = top
            bottomMargin = bottom
        }
    }
}
