/*
 * Turns a date picked in a DatePickerDialog into a formatted string and hands it to an optional
 * callback.
 */
package app.web.datepicker

import android.app.DatePickerDialog
import android.widget.DatePicker
import app.ui.callbacks.FragmentCallback
import java.text.SimpleDateFormat
import java.util.Calendar

internal class DatePickerListener(
    private val calendar: Calendar,
    private val dateFormat: SimpleDateFormat,
    private val callback: FragmentCallback<String>?
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(datePicker: DatePicker, selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
        // Reads the date from the picker widget and ignores the callback arguments; the month is
        // zero-based in both, so it is copied unchanged.
        val year = datePicker.year
        val month = datePicker.month
        val day = datePicker.dayOfMonth
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = day
        // The calendar is shared with the caller and is changed in place before formatting.
        val format = dateFormat.format(calendar.time)
        callback?.onResult(format, 0, "")
    }
}
