/*
 * Converts units, colors and resources using a Context's resources and display metrics. The
 * Context extensions at the end delegate to these same functions.
 */
package app.common

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.content.res.Resources

object ResourceUtils {

    fun fromHtml(source: String?): Spanned {
        return Html.fromHtml(source)
    }

    fun spToPx(context: Context, sp: Float): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp, context.resources.displayMetrics
        )
        // Truncates toward zero: 14sp at a font scale density of 2.625 gives 36.75, returned as
        // 36.
        return px.toInt()
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, context.resources.displayMetrics
        )
        // Adding 0.5 rounds positive values to the nearest pixel: 14dp at density 2.625 gives
        // 36.75, then 37.25, returned as 37.
        return (px + 0.5).toInt()
    }

    fun getScreenRect(context: Context?): Rect {
        // A null context falls back to the system display metrics, which ignore any per-context
        // configuration.
        val displayMetrics = context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
        return Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    fun getColor2(context: Context, colorId: Int): Int {
        return context.resources.getColor(colorId)
    }

    fun getThemeColor(context: Context?, attId: Int): Int {
        val attrs = intArrayOf(attId)
        // A null context, or an attribute that resolves to no color, yields Color.DKGRAY.
        val ta = context?.obtainStyledAttributes(attrs) ?: return Color.DKGRAY
        val color = ta.getColor(0, Color.DKGRAY)
        // The TypedArray must be recycled once the color is read.
        ta.recycle()
        return color
    }

    fun getDrawable(context: Context, resId: Int): Drawable {
        return context.resources.getDrawable(resId)
    }

    /**
     * Builds "#rrggbb" in lowercase hex and drops alpha. For example, 0x800A10FF becomes
     * "#0a10ff".
     */
    fun colorToHex(color: Int): String {
        var red = Integer.toHexString(Color.red(color))
        var green = Integer.toHexString(Color.green(color))
        var blue = Integer.toHexString(Color.blue(color))
        // Each channel is 0 to 255, so its hex string has one or two digits; a single digit gets a
        // leading zero, as 10 becomes "a", then "0a".
        if (red.length == 1) {
            red = "0$red"
        } else if (red.isEmpty()) {
            red = "00"
        }
        if (green.length == 1) {
            green = "0$green"
        } else if (green.isEmpty()) {
            green = "00"
        }
        if (blue.length == 1) {
            blue = "0$blue"
        } else if (blue.isEmpty()) {
            blue = "00"
        }
        return "#$red$green$blue"
    }
}

/** ResourceUtils.dpToPx as an extension of the context. */
fun Context.dpToPx(dp: Float): Int = ResourceUtils.dpToPx(this, dp)

/** ResourceUtils.spToPx as an extension of the context. */
fun Context.spToPx(sp: Float): Int = ResourceUtils.spToPx(this, sp)

/** ResourceUtils.getColor2 as an extension of the context. */
fun Context.getColor2(colorId: Int): Int = ResourceUtils.getColor2(this, colorId)

/** ResourceUtils.getThemeColor as an extension of the context. */
fun Context.getThemeColor(attId: Int): Int = ResourceUtils.getThemeColor(this, attId)
