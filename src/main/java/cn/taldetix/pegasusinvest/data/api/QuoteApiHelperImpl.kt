/*
 * Sends a kline query through the injected QuoteApiService and returns its QuoteResultBean.
 * getKLineData nests the caller's parameters in a JSON data object inside a fixed request envelope
 * and posts it as application/json via handleRequest, which turns thrown failures into error-coded
 * results but lets coroutine cancellation propagate.
 */
package cn.taldetix.pegasusinvest.data.api

import app.network.api.CoroutineLauncher
import app.network.api.QuoteApiService
import kotlinx.coroutines.CancellationException
import cn.taldetix.pegasusinvest.data.util.QuoteResultBean
import java.io.IOException
import java.util.concurrent.TimeoutException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class QuoteApiHelperImpl(private val apiService: QuoteApiService) : CoroutineLauncher {

    override suspend fun getKLineData(market: Int, code: String, klineType: Int, time0: String, time1: String,
                             timeType: Int, weight: Int, count: Int): QuoteResultBean? {
        val obj = JSONObject()
        obj.put("reqtype", 150)
        obj.put("reqid", 1)
        obj.put("session", "")
        val data = JSONObject()
        data.put("market", market)
        data.put("code", code)
        data.put("pushflag", 0)
        data.put("klinetype", klineType)
        data.put("weight", weight)
        data.put("timetype", timeType)
        data.put("time0", time0)
        data.put("time1", time1)
        data.put("count", count)
        obj.put("data", data)
        return handleRequest("") {
            apiService.queryQuotes(
                obj.toString().toRequestBody("application/json".toMediaTypeOrNull())
            )
        }
    }

    /**
     * Runs the request and maps failures to error results:
     * timeout -> 222, I/O error -> 111, any other exception -> 333; a cancellation is rethrown.
     */
    suspend fun handleRequest(tag: String, function: suspend () -> QuoteResultBean?): QuoteResultBean? {
        try {
            return function.invoke()
        } catch (e: TimeoutException) {
            return QuoteResultBean(222, "222")
        } catch (e: IOException) {
            return QuoteResultBean(111, "111")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message is e.toString(), which is the exception class name plus its message when
            // it has one.
            return QuoteResultBean(333, e.toString())
        }
    }

}
