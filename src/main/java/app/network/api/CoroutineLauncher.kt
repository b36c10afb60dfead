package app.network.api

import android.content.Context
import android.webkit.URLUtil
import android.widget.Toast
import androidx.annotation.StringRes
import app.ext.toastMessage
import app.ext.toastRes
import cn.taldetix.pegasusinvest.data.util.QuoteResultBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The quote helper (K-line rows from the quote server; QuoteApiHelperImpl), plus the small
 * helpers its callers reach through this name: launching in a scope, toasts, URL, phone and
 * e-mail checks and percent texts.
 */
interface CoroutineLauncher {

    /**
     * Null when there is no quote answer. Callers must handle that instead of expecting an empty
     * bean.
     */
    suspend fun getKLineData(
        market: Int, code: String, klineType: Int, time0: String, time1: String,
        timeType: Int, weight: Int, count: Int
    ): QuoteResultBean?

    companion object {

        /** The same helpers, for the callers that name them `parser`. */
        val parser get() = PercentParser

        // Runs on the scope's own dispatcher; no context is added.
        fun launch(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

        fun showToast(context: Context?, @StringRes resId: Int) = PercentParser.showToast(context, resId)

        fun showToast(context: Context?, message: String) = PercentParser.showToast(context, message)

        fun isValidUrl(url: String?): Boolean = PercentParser.isValidUrl(url)
    }

    object PercentParser {

        /**
         * 11 digits: a 1, then 3 to 9, then nine more digits.
         */
        private val mainlandPhone = Regex("^1[3-9]\\d{9}$")
        /**
         * 8 digits, the first from 4 to 9.
         */
        private val hkPhone = Regex("^[4-9]\\d{7}$")

        /**
         * A null context does nothing, which covers a detached fragment.
         */
        fun showToast(context: Context?, @StringRes resId: Int) {
            context?.toastRes(resId)
        }

        fun showToast(context: Context?, message: String) {
            context?.toastMessage(message)
        }

        /** An http or https address. */
        fun isValidUrl(url: String?): Boolean = !url.isNullOrBlank() && URLUtil.isNetworkUrl(url)

        /** A page the app opens natively instead of in the WebView: a PDF file. */
        fun isNativePage(url: String?): Boolean = !url.isNullOrEmpty() && url.endsWith(".pdf")

        fun isMainlandPhone(phone: String): Boolean = mainlandPhone.matches(phone)

        fun isValidMainlandPhone(phone: String): Boolean = isMainlandPhone(phone)

        /** The overseas choice of the region pickers is Hong Kong (8 digits). */
        fun isOverseasPhone(phone: String): Boolean = hkPhone.matches(phone)

        fun isValidOverseasPhone(phone: String): Boolean = isOverseasPhone(phone)

        fun isValidHkPhone(phone: String): Boolean = isOverseasPhone(phone)

        fun isValidEmail(email: String): Boolean = email.isEmail()

        /** A fraction as a percent text: 0.1234 with 2 digits gives "12.34%". */
        fun calPercent(value: Double, digits: Int): String =
            String.format(Locale.US, "%.${digits}f%%", value * 100)

        /**
         * A text that is no number counts as 0, giving "0.00%" at 2 digits.
         */
        fun calPercentText(value: String, digits: Int): String = calPercent(value.toDoubleOrNull() ?: 0.0, digits)

        /** A percent text ("25" or "25%") as its number, 0.0 when it is not one. */
        fun parsePercent(text: String): Double = text.trim().removeSuffix("%").toDoubleOrNull() ?: 0.0

        /** A rate (fraction) with 2 digits: 0.0 gives "0.00%". */
        fun formatRate(value: Double): String = calPercent(value, 2)
    }
}
