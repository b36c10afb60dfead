package app.network.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Raw GET of an absolute URL (a PDF, the WeChat OAuth answers), streamed. One shared instance,
 * kept in `instance` by its callers or made by Holder.getInstance.
 * The WeChat login and binding use it under the names RawDownloadService and WxApiService.
 */
interface DownloadService {

    @Streaming
    @GET
    suspend fun downloadFile(@Url fileUrl: String): Response<ResponseBody>

    companion object {
        // Volatile, so the instance written inside the lock is seen by threads that check without
        // locking.
        @Volatile
        var instance: DownloadService? = null
    }

    object Holder {
        /**
         * Once an instance exists, later calls return it whatever baseUrl they pass.
         */
        fun getInstance(baseUrl: String): DownloadService = instance ?: synchronized(DownloadService::class.java) {
            // Checked again under the lock, so two racing first calls still create only one
            // service.
            instance ?: RetrofitClient.createRetrofit(baseUrl).create(DownloadService::class.java)
                .also { instance = it }
        }
    }
}
