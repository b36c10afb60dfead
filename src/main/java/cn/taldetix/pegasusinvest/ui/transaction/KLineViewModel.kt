/*
 * Loads candlestick quotes for one security and publishes them through LiveData wrapped in a
 * Resource. A call to queryKLineData runs in viewModelScope and first posts loading. It then
 * requests the quotes through apiHelper, turns each row of the response's "kline" array into a
 * KLineBean with a date and open, high, low and close, and posts success. A non-zero response
 * code, or any exception, posts an error instead.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.DateUtils
import app.network.api.CoroutineLauncher
import cn.taldetix.pegasusinvest.data.model.KLineBean
import cn.taldetix.pegasusinvest.data.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList

class KLineViewModel(private val apiHelper: CoroutineLauncher) : ViewModel() {
    /**
     * Observers see loading first, then either a success list or an error for each query.
     */
    val kLineData = MutableLiveData<Resource<List<KLineBean>>>()

    fun queryKLineData(
        startTime: String,
        endTime: String,
        market: Int,
        code: String,
        kLineType: Int,
        weight: Int
    ) {
        viewModelScope.launch {
            kLineData.postValue(Resource.loading(null))
            try {
                // The only use of startTime is in this weekday count, which becomes the request's
                // range length.
                val day = DateUtils.countWeekdaysBetween(startTime, endTime)
                // Reformats the end date from zero-padded "yyyy-MM-dd" to unpadded month and day
                // with the time fixed at midnight.
                val endDayTime = DateUtils.run { endTime.formatTime("yyyy-MM-dd", "yyyy-M-d 0:0:0") }
                // Both time arguments are the end date's midnight string; the range is passed as
                // the day count from countWeekdaysBetween, counted back from that date.
                val quoteResult = apiHelper.getKLineData(
                    market, code, kLineType, endDayTime, endDayTime,
                    2, weight, day
                )!!
                // Any code other than 0 is treated as a failure and forwards the server's code and
                // message.
                if (quoteResult.code != 0) {
                    kLineData.postValue(Resource.error(quoteResult.code, quoteResult.msg))
                } else {
                    quoteResult.data?.let {
                        val tempList = ArrayList<KLineBean>()

                        // Serializing the response data back to JSON lets it be read as a generic
                        // JSONObject whatever its declared type.
                        val data = JSONObject(Gson().toJson(it))
                        val klineArr = data.optJSONArray("kline")
                        klineArr?.let { arr ->
                            // Entry 0 of "kline" is skipped
                            for (i in 1 until arr.length()) {
                                val array = arr.optJSONArray(i)
                                val time = array.optString(0)?.let { text ->
                                    val from = SimpleDateFormat("yyyy-M-d H:m:s")
                                    val to = SimpleDateFormat("yyyy-MM-dd")
                                    if (TextUtils.isEmpty(text)) {
                                        ""
                                    } else {
                                        // A timestamp that cannot be parsed gives an empty date
                                        // instead of failing the whole list.
                                        try {
                                            to.format(from.parse(text).time)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            ""
                                        }
                                    }
                                } ?: ""
                                // optDouble yields NaN for a missing or non-numeric price.
                                tempList.add(
                                    KLineBean(
                                        date = time,
                                        open = array.optDouble(1),
                                        high = array.optDouble(2),
                                        low = array.optDouble(3),
                                        close = array.optDouble(4)
                                    )
                                )
                            }
                        }

                        // A response with no "kline" array still posts success, with an empty
                        // list.
                        kLineData.postValue(Resource.success(0, tempList))
                    }
                }
            } catch (exception: Exception) {
                // A null result from the `!!` also lands here, and only the exception text is
                // kept.
                kLineData.postValue(Resource.error(message = exception.toString()))
            }
        }
    }

}
