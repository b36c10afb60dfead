/*
 * Writes the picked day into the shared calendar, formats it and lets the callback veto it: the
 * text view changes only when onDateSelected returns true. Values are read from the picker view
 * rather than the parameters, so a null view throws.
 */
package app.common

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar

class DatePickedListener(
    private val calendar: Calendar,
    private val dateFormat: SimpleDateFormat,
    private val onDateSelected: (String) -> Boolean,
    private val dateView: TextView,
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(Calendar.YEAR, view!!.year)
        calendar.set(Calendar.MONTH, view.month)
        calendar.set(Calendar.DAY_OF_MONTH, view.dayOfMonth)
        val dateText = dateFormat.format(calendar.time)
        if (onDateSelected(dateText)) {
            dateView.text = dateText
        }
    }
}
