package app.network.api

import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.util.ServerManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Builds the app's Retrofit services on ServerManager.serverPath (read on each use, so a changed
 * setting takes effect at once). Every request carries the session token the app keeps in
 * AppHelper.token, in the header SESSION_HEADER.
 */
object RetrofitClient {

    /**
     * The header name the server reads the session token from.
     */
    const val SESSION_HEADER = "sessionCode"

    /**
     * One shared client for all services, so they share its connection pool and interceptor.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = AppHelper.token
                // Without a token (logged out) no header is sent. With one, header() replaces any
                // value a call set itself.
                val request = if (token.isEmpty()) chain.request()
                else chain.request().newBuilder().header(SESSION_HEADER, token).build()
                chain.proceed(request)
            }
            .build()
    }

    /**
     * Keyed by base URL and interface. A new serverPath gets fresh services; those for the old
     * path stay cached.
     */
    private val services = ConcurrentHashMap<Pair<String, Class<*>>, Any>()

    fun getOkHttpClient(): OkHttpClient = client

    /**
     * Retrofit rejects a base URL that does not end in "/", so path must end with one.
     */
    fun createRetrofit(path: String): Retrofit = Retrofit.Builder()
        .baseUrl(path)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Suppress("UNCHECKED_CAST")
    private fun <T> service(path: String, clazz: Class<T>): T =
        services.getOrPut(path to clazz) { createRetrofit(path).create(clazz) as Any } as T

    /** The business server. */
    val apiService: ApiService
        get() = service(ServerManager.serverPath, ApiService::class.java)

    /** The live-class list; the same API on the same server. */
    val liveApiService: ApiService
        get() = service(ServerManager.serverPath, ApiService::class.java)

    /** The quote server (K-line rows). */
    val quoteApiService: QuoteApiService
        get() = service(ServerManager.serverPath, QuoteApiService::class.java)
}
