package app.network.api

import cn.taldetix.pegasusinvest.data.util.QuoteResultBean
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit interface of the quote server (K-line rows), used by QuoteApiHelperImpl.
 */
interface QuoteApiService {

    /**
     * Its answer is a QuoteResultBean, not the ResultBean envelope of ApiService.
     */
    @POST("quote")
    suspend fun queryQuotes(@Body body: RequestBody): QuoteResultBean
}
