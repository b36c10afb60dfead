/*
 * Maps each server call to an HTTP method and a path. Retrofit appends each path, which has no
 * leading slash, to the base URL RetrofitClient builds from ServerManager.serverPath, and it
 * rejects a base URL that does not end in "/". Reads pass their arguments as @Query parameters,
 * and writes send a RequestBody built by the caller. Because these are suspend functions returning
 * the body type, a non-2xx status throws HttpException and a network failure throws IOException,
 * so no ResultBean comes back.
 */
package app.network.api

import cn.taldetix.pegasusinvest.data.util.ResultBean
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit interface of the business server: one method for each call ApiHelperImpl makes. JSON bodies are
 * built by ApiHelperImpl; every answer is the {code, message, result} envelope.
 */
interface ApiService {

    /**
     * One path per owner kind, alongside ApiHelper's three add calls. Only a body is declared, so
     * the owner and symbol ids have to be inside it.
     */
    @POST("compare/strategy/add")
    suspend fun addStrategyCompareSymbol(@Body body: RequestBody): ResultBean

    @POST("compare/product/add")
    suspend fun addProductCompareSymbol(@Body body: RequestBody): ResultBean

    @POST("compare/robot/add")
    suspend fun addCompareSymbol(@Body body: RequestBody): ResultBean

    @GET("compare/product/list")
    suspend fun queryProductCompareSymbol(@Query("id") id: String): ResultBean

    @GET("compare/strategy/list")
    suspend fun queryStrategyCompareSymbol(@Query("id") id: String, @Query("productId") productId: String): ResultBean

    @GET("compare/robot/list")
    suspend fun queryCompareSymbol(@Query("robotId") robotId: String): ResultBean

    @GET("trade/current")
    suspend fun queryCurrentTrade(): ResultBean

    @GET("product/my")
    suspend fun queryMyProduct(): ResultBean

    @POST("robot/group/delete")
    suspend fun deleteRobotGroup(@Body body: RequestBody): ResultBean

    @POST("robot/group/update")
    suspend fun updateRobotGroup(@Body body: RequestBody): ResultBean

    @GET("robot/group/list")
    suspend fun getRobotGroupList(): ResultBean

    @GET("robot/list")
    suspend fun getRobotList(): ResultBean

    @GET("product/info")
    suspend fun queryProductInfo(@Query("name") name: String): ResultBean

    @GET("message/unread")
    suspend fun queryUnReadMessage(): ResultBean

    @GET("message/list")
    suspend fun queryMessage(@Query("page") page: Int, @Query("pageSize") pageSize: Int): ResultBean

    /**
     * The only paged list sent as a POST. The pageNum and pageSize of ApiHelper.queryLiveList have
     * to go inside this body.
     */
    @POST("live/list")
    suspend fun queryLiveList(@Body body: RequestBody): ResultBean

    @GET("notice/list")
    suspend fun queryNoticeList(@Query("page") page: Int, @Query("pageSize") pageSize: Int): ResultBean

    @GET("notice/detail")
    suspend fun queryNoticeDetail(@Query("id") id: String): ResultBean

    @GET("robot/detail")
    suspend fun getRobotDetail(@Query("id") id: String, @Query("months") months: Int): ResultBean

    @GET("static/address")
    suspend fun queryStaticAddress(): ResultBean

    /**
     * The member-list form of group statistics needs a body. The GET robot/group/detail below
     * takes the same id and months as the other ApiHelper.getGroupStatistics overload.
     */
    @POST("robot/group/statistics")
    suspend fun getRobotGroupStatistics(@Body body: RequestBody): ResultBean

    /**
     * Takes the same name as ApiHelper.queryProductStrategy, under a different method name.
     */
    @GET("product/strategy")
    suspend fun selectStrategyByProductName(@Query("name") name: String): ResultBean

    @GET("robot/group/detail")
    suspend fun getGroupStatistics(@Query("id") id: String, @Query("months") months: Int): ResultBean

    @GET("service/contact")
    suspend fun getContactUs(): ResultBean

    @GET("product/statistics")
    suspend fun getProductStatistics(@Query("productId") productId: String, @Query("months") months: Int): ResultBean

    @POST("strategy/statistics")
    suspend fun getStrategyStatistics(@Body body: RequestBody): ResultBean

    /**
     * Strategy statistics, trade details and trade history are POSTs, so their many filters go in
     * the JSON body instead of the URL.
     */
    @POST("strategy/trade")
    suspend fun queryStrategyTradeDetail(@Body body: RequestBody): ResultBean

    @POST("trade/history")
    suspend fun queryTradeHistory(@Body body: RequestBody): ResultBean

    @GET("symbol/statistics")
    suspend fun querySymbolStatistics(
        @Query("symbol") symbol: String, @Query("start") start: String, @Query("end") end: String
    ): ResultBean

    @GET("symbol/kline")
    suspend fun queryKLine(
        @Query("symbol") symbol: String, @Query("startDate") startDate: String, @Query("endDate") endDate: String
    ): ResultBean

    /**
     * Retrofit URL-encodes query values, so a symbol such as "000333 CH Equity" can be passed with
     * its spaces.
     */
    @GET("symbol/search")
    suspend fun searchSymbol(@Query("symbol") symbol: String): ResultBean

    /**
     * Requires a type query that ApiHelper.getVersion does not take.
     */
    @GET("version")
    suspend fun getVersion(@Query("type") type: String): ResultBean

    @POST("code/sms")
    suspend fun sendSmsCode(@Body body: RequestBody): ResultBean

    @POST("code/email")
    suspend fun sendEmailCode(@Body body: RequestBody): ResultBean

    @POST("user/register")
    suspend fun register(@Body body: RequestBody): ResultBean

    @POST("user/login")
    suspend fun login(@Body body: RequestBody): ResultBean

    @GET("user/info")
    suspend fun getUserInfo(): ResultBean

    @POST("user/logout")
    suspend fun logout(): ResultBean

    @POST("code/check/register")
    suspend fun checkRegisterCode(@Body body: RequestBody): ResultBean

    @POST("user/password")
    suspend fun updatePwd(@Body body: RequestBody): ResultBean

    @POST("user/email")
    suspend fun updateEmail(@Body body: RequestBody): ResultBean

    @POST("user/wechat/bind")
    suspend fun bindWeChat(@Body body: RequestBody): ResultBean

    @POST("user/wechat/login")
    suspend fun thirdPartyLogin(@Body body: RequestBody): ResultBean

    /**
     * With a MultipartBody parameter, Retrofit sends multipart/form-data using that body's own
     * boundary.
     */
    @POST("file/upload")
    suspend fun uploadFile(@Body body: MultipartBody): ResultBean

    @POST("code/check/reset")
    suspend fun checkResetPwdCode(@Body body: RequestBody): ResultBean

    @POST("user/login/code")
    suspend fun codeLogin(@Body body: RequestBody): ResultBean

    @POST("user/password/reset")
    suspend fun resetPwd(@Body body: RequestBody): ResultBean

    @POST("user/password/reset/email")
    suspend fun resetPwdByEmail(@Body body: RequestBody): ResultBean

    @POST("user/auth")
    suspend fun auth(@Body body: RequestBody): ResultBean
}
