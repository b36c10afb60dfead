/*
 * Filters characters typed into a user profile ID field. On every call it reads the fragment's
 * current authType and chooses between an ID-number rule and a plain alphanumeric rule.
 */
package app.ui.user.listeners

import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment
import java.util.regex.Pattern

class AlphaNumericInputFilter(private val fragment: UserProfileFragment) : InputFilter {
    override fun filter(source: CharSequence?,
                        start: Int,
                        end: Int,
                        dest: Spanned?,
                        dstart: Int,
                        dend: Int): CharSequence? {
        val source = source.toString()
        // deny invalid input
        return when {
            // Auth type 1 accepts digits and an x in either case, but rejects an x once the
            // existing text already has one. For example, typing x into 1234x returns the empty
            // string. Returning null keeps the input, and returning the empty string drops it.
            fragment.authType == 1 -> {
                if ((!dest!!.contains("x", true) || !source.equals("x", true))
                        && (TextUtils.isDigitsOnly(source) || source.equals("x", true))) null
                else ""
            }
            // Every other type accepts a chunk only if it is made entirely of ASCII letters and
            // digits, so a pasted chunk with any other character is dropped whole.
            Pattern.matches("[0-9a-zA-Z]+", source) -> null
            else -> ""
        }
    }
}
