package app.ext

import app.network.api.CoroutineLauncher.PercentParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The app's number texts: fixed decimals, percent, amounts with separators, symbol codes.
 */

/** The value with [scale] decimals, rounded half up: 1.005.toFixed(2) = "1.01". */
fun Double.toFixed(scale: Int): String {
    // NaN and infinities have no BigDecimal form, so they come back as "NaN", "Infinity" or
    // "-Infinity".
    if (isNaN() || isInfinite()) return toString()
    // Built from the Double's shortest text, not its binary value, so 1.005 rounds to 1.01 and not
    // 1.00. toPlainString avoids "1E+3".
    return BigDecimal(toString()).setScale(scale, RoundingMode.HALF_UP).toPlainString()
}

/** A numeric text with [scale] decimals; a text that is not a number is returned as it is. */
fun String.toFixed(scale: Int): String = trim().toDoubleOrNull()?.toFixed(scale) ?: this

/** A ratio as percent text with two decimals: 0.1234 -> "12.34%" (the app's rate text). */
fun Double.toPercent(): String = PercentParser.formatRate(this)

/** A numeric text with thousands separators, keeping its decimals: "1234567.5" -> "1,234,567.5". */
fun String.toAmountText(): String {
    val value = trim().toBigDecimalOrNull() ?: return this
    // The decimal count is taken from the text itself: "12.50" keeps two places, "12" gets none.
    val decimals = trim().substringAfter('.', "").length
    val pattern = if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0"
    // DecimalFormat(pattern) uses the default locale, so the grouping and decimal signs follow the
    // device.
    return DecimalFormat(pattern).format(value)
}

/** The value rounded half up to [scale] decimals. */
fun round(value: Double, scale: Int): Double = value.toFixed(scale).toDouble()

/** The stock code of a symbol: "000333 CH Equity" -> "000333". */
fun formatCode(symbol: String): String = symbol.trim().substringBefore(' ')
