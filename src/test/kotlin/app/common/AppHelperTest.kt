/*
 * Robolectric checks of AppHelper: the password rule with the toast it shows, version comparison,
 * moving averages and the theme-dependent trend colour. Each test runs the helper over hand-picked
 * cases and asserts the result for every one of them.
 */
package app.common

import android.graphics.Color
import android.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.lighthorse.tmzt.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun passwordNeedsEightToSixteenCharsOfTwoKinds() {
        // Accepted: letters with digits, letters with a symbol, digits with a symbol, and sixteen
        // characters of all kinds.
        assertTrue(AppHelper.isPasswordValid(app, "abc12345"))
        assertTrue(AppHelper.isPasswordValid(app, "abcdefg#"))
        assertTrue(AppHelper.isPasswordValid(app, "1234567!"))
        assertTrue(AppHelper.isPasswordValid(app, "Ab1!Ab1!Ab1!Ab1!"))

        assertFalse(AppHelper.isPasswordValid(app, ""))
        assertEquals(app.getString(R.string.hint_pwd_empty), ShadowToast.getTextOfLatestToast())

        // Rejected, each with the rule toast: letters only, digits only, seven characters and
        // seventeen characters.
        for (bad in listOf("abcdefgh", "12345678", "abc1234", "abcdefgh12345678x")) {
            // The toasts are cleared so that the one checked is the one this call showed.
            ShadowToast.reset()
            assertFalse(bad, AppHelper.isPasswordValid(app, bad))
            assertEquals(app.getString(R.string.set_pwd_rule), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun compareVersionsTellsWhichIsNewer() {
        // 1 means the second array is newer and -1 that the first is. The first part that differs
        // decides, as 1.9 against 2.0 shows.
        assertEquals(1, AppHelper.compareVersions(arrayOf("1", "2", "3"), arrayOf("1", "2", "4"), 3))
        assertEquals(1, AppHelper.compareVersions(arrayOf("1", "9"), arrayOf("2", "0"), 2))
        assertEquals(-1, AppHelper.compareVersions(arrayOf("2", "0", "0"), arrayOf("1", "9", "9"), 3))
        assertEquals(0, AppHelper.compareVersions(arrayOf("3", "1"), arrayOf("3", "1"), 2))
        // only the first `length` parts count; no part compared gives -1
        assertEquals(0, AppHelper.compareVersions(arrayOf("3", "1", "0"), arrayOf("3", "1", "5"), 2))
        assertEquals(-1, AppHelper.compareVersions(arrayOf("1"), arrayOf("2"), 0))
    }

    @Test
    fun movingAverageOfTheLastLengthValues() {
        val ma = AppHelper.movingAverage(listOf(1.0, 2.0, 3.0, 4.0, 10.0), 2)
        // The first length entries stay 0.0. From there each entry averages the length values
        // ending at its index, e.g. index 4 is (4 + 10) / 2 = 7.
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 2.5, 3.5, 7.0), ma.toDoubleArray(), 1e-9)
        val ma3 = AppHelper.movingAverage(listOf(3.0, 3.0, 3.0, 6.0, 9.0, 12.0), 3)
        assertEquals(6, ma3.size)
        // (3 + 3 + 6) / 3 = 4, and the window then slides forward one value at a time.
        assertEquals(4.0, ma3[3], 1e-9)
        assertEquals(6.0, ma3[4], 1e-9)
        assertEquals(9.0, ma3[5], 1e-9)
    }

    @Test
    fun trendColorFollowsTheTheme() {
        val light = ContextThemeWrapper(app, R.style.AppTheme_Light)
        val red = app.getColor(R.color.stock_red)
        val green = app.getColor(R.color.stock_green)
        val even = app.getColor(R.color.stock_gray)
        assertEquals(red, AppHelper.getTrendColor(light, 0.5))
        assertEquals(green, AppHelper.getTrendColor(light, -0.5))
        // With two values: below the reference gives green and equal gives gray. A first value of
        // 0.0 gives gray even though it is above -1.0.
        assertEquals(even, AppHelper.getTrendColor(light, 0.0, -1.0))
        assertEquals(even, AppHelper.getTrendColor(light, 2.0, 2.0))
        assertEquals(green, AppHelper.getTrendColor(light, 1.0, 2.0))
        // the caller's own attribute for "no change"
        assertEquals(app.getColor(R.color.light_title_text), AppHelper.getTrendColor(light, 0.0, 0.0, R.attr.list_title_text))
        // Without a context the fixed Color.DKGRAY is returned.
        assertEquals(Color.DKGRAY, AppHelper.getTrendColor(null, 1.0))
    }
}
