package app.shared.kit.ui.common.callback

/**
 * Date range shared between a performance chart and its host: the chart reports the range it
 * shows, and reads the host's range (index 0 start, 1 end).
 */
interface DatePickerCallback {
    /**
     * Called by the chart with the range it now shows.
     */
    fun onDateRangeChanged(startDate: String, endDate: String)

    fun getDateRange(): MutableMap<Int, String>
}
