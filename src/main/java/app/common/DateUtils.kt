/*
 * Builds date strings relative to now, counts weekdays between two dates and converts date strings
 * between patterns. Each call makes its own SimpleDateFormat with the default locale and time
 * zone.
 */
package app.common

import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

object DateUtils {
    fun formatMonthsAgo(num: Int, pattern: String = "yyyy-MM-dd") : String {
        val sdf = SimpleDateFormat(pattern)
        val calendar = Calendar.getInstance()
        // Month arithmetic clamps the day, so one month before March 31 gives the last day of
        // February. A negative num moves forward.
        calendar.add(Calendar.MONTH, -num)
        return sdf.format(calendar.time)
    }

    fun formatDaysFromNow(num: Int, pattern: String = "yyyy-MM-dd") : String {
        val sdf = SimpleDateFormat(pattern)
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, num)
        return sdf.format(calendar.time)
    }

    // 统计 [start, end) 之间周一至周五的天数
    @Throws(ParseException::class)
    fun countWeekdaysBetween(start: String, end: String, pattern: String = "yyyy-MM-dd") : Int {
        val sdf = SimpleDateFormat(pattern)
        val calendar = Calendar.getInstance()
        val from = sdf.parse(start)
        val to = sdf.parse(end)
        calendar.setTime(from)
        var count = 0
        // Walks one day at a time from start, counting the start day but not the end day. From a
        // Friday to the following Monday gives 1, and a start on or after the end gives 0.
        while (calendar.time < to) {
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            if (dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY) count ++
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return count
    }

    // 将原日期转化为另一种格式，如原格式为yyyyMMdd, 转化后可以是yyyyMM。
    fun String.formatTime(fromPattern: String, toPattern: String): String {
        val fromFormat = SimpleDateFormat(fromPattern)
        val toFormat = SimpleDateFormat(toPattern)
        val dateStr : String
        // A null or empty receiver yields an empty string before parsing. Any parse or format
        // exception is printed and also yields an empty string.
        if (TextUtils.isEmpty(this)) return ""
        try {
            val datetime = fromFormat.parse(this)
            dateStr = toFormat.format(datetime.time)
        } catch (e : Exception) {
            e.printStackTrace()
            return ""
        }
        return dateStr
    }

    fun formatNow(pattern: String): String {
        val sdf = SimpleDateFormat(pattern)
        val calendar = Calendar.getInstance()
        return sdf.format(calendar.time)
    }

}
