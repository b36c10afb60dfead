/*
 * Input filter object that drops a typed single space or the literal text %20 and keeps everything
 * else.
 */
package app.ui.user.listeners

import android.text.InputFilter
import android.text.Spanned

object SpaceInputFilter: InputFilter {
    override fun filter(source: CharSequence?,
                        start: Int,
                        end: Int,
                        dest: Spanned?,
                        dstart: Int,
                        dend: Int): CharSequence? {
        // The whole chunk is compared, so pasted text with a space inside, such as a b, passes
        // unchanged.
        return if (source == " " || source == "%20") "" else null
    }
}
