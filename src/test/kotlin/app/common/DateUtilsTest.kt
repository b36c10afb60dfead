/*
 * Tests DateUtils weekday counting, reformatting of date strings, and dates offset from today. The
 * offset results are checked against Calendar arithmetic done in the test itself.
 */
package app.common

import app.common.DateUtils.formatTime
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar

class DateUtilsTest {

    @Test
    fun weekdaysAreCountedFromStartToBeforeEnd() {
        // 2024-01-01 is a Monday
        assertEquals(5, DateUtils.countWeekdaysBetween("2024-01-01", "2024-01-08"))
        // The start counts and the end does not: Monday to Friday gives Monday through Thursday,
        // four days.
        assertEquals(4, DateUtils.countWeekdaysBetween("2024-01-01", "2024-01-05"))
        // Saturday to Monday covers only a weekend.
        assertEquals(0, DateUtils.countWeekdaysBetween("2024-01-06", "2024-01-08"))
        // An end before the start gives 0 rather than a negative count.
        assertEquals(0, DateUtils.countWeekdaysBetween("2024-01-08", "2024-01-01"))
        assertEquals(1, DateUtils.countWeekdaysBetween("2024/01/05", "2024/01/06", "yyyy/MM/dd"))
    }

    @Test
    fun datesAreReformattedAndOffsetFromToday() {
        assertEquals("2024-03-05", "20240305".formatTime("yyyyMMdd", "yyyy-MM-dd"))
        assertEquals("202403", "2024-03-05".formatTime("yyyy-MM-dd", "yyyyMM"))
        // Empty or unparsable input gives an empty string instead of an error.
        assertEquals("", "".formatTime("yyyyMMdd", "yyyy-MM-dd"))
        assertEquals("", "not a date".formatTime("yyyyMMdd", "yyyy-MM-dd"))

        val fmt = SimpleDateFormat("yyyy-MM-dd")
        val monthsAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -3) }
        assertEquals(fmt.format(monthsAgo.time), DateUtils.formatMonthsAgo(3))
        val daysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -29) }
        assertEquals(fmt.format(daysAgo.time), DateUtils.formatDaysFromNow(-29))
        assertEquals(fmt.format(Calendar.getInstance().time), DateUtils.formatNow("yyyy-MM-dd"))
    }
}
