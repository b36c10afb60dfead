/*
 * Runs the WeChat OAuth sequence: it exchanges the authorization code for an access token and
 * openid, fetches the user's profile with them, stores the parsed profile in
 * AppHelper.wxLoginInfo, and then passes openid, nickname and avatar to the view model's
 * wechatLogin, which posts the final login outcome. Both requests go through a shared
 * RawDownloadService that is created lazily under a class-level lock. Any failure other than
 * cancellation is posted as an error on loginResult.
 */
package cn.taldetix.pegasusinvest.ui.login

import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import app.common.AppHelper
import app.common.AppLogger
import app.common.JsonUtils
import app.network.api.DownloadService as RawDownloadService
import app.network.api.RetrofitClient
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GetWxLoginInfoCoroutine(
    private val viewModel: SignUpSignInViewModel,
    private val code: String,
    private val mobile: String,
    private val device: String
) {

    suspend fun run() {

        try {
            // The code is the one-time value from the WeChat authorization step; the app id and
            // secret are read from ServerManager.
            val urlString = String.format(
                "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                ServerManager.wxAppId,
                ServerManager.wxSecretId, code
            )
            // Double-checked creation: the unlocked read skips the lock once an instance exists,
            // and the second read inside the lock stops two callers from both building and storing
            // one.
            val service = RawDownloadService.instance ?: synchronized(RawDownloadService::class.java) {
                RawDownloadService.instance ?: Retrofit.Builder()
                    .baseUrl(ServerManager.serverPath)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(RetrofitClient.getOkHttpClient())
                    .build()
                    .create(RawDownloadService::class.java)
                    .also { RawDownloadService.instance = it }
            }
            val rsp = service.downloadFile(urlString)
            // If either response is unsuccessful or has no body, the method returns without
            // posting anything, so observers of loginResult keep their previous state.
            if (rsp.isSuccessful && rsp.body() != null) {
                val jsonObject = JSONObject(rsp.body()!!.string())
                // getString throws JSONException when a key is absent, for example on an error
                // body without access_token, and the generic catch below reports it.
                val accessToken = jsonObject.getString("access_token")
                val openId = jsonObject.getString("openid")
                //获取用户信息
                val userInfoUrl = String.format(
                    "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                    accessToken, openId
                )
                // Same lazy lookup as above; by now the instance normally exists, so this just
                // returns the cached service.
                val service2 = RawDownloadService.instance ?: synchronized(RawDownloadService::class.java) {
                    RawDownloadService.instance ?: Retrofit.Builder()
                        .baseUrl(ServerManager.serverPath)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(RetrofitClient.getOkHttpClient())
                        .build()
                        .create(RawDownloadService::class.java)
                        .also { RawDownloadService.instance = it }
                }
                val rsp2 = service2.downloadFile(userInfoUrl)
                if (rsp2.isSuccessful && rsp2.body() != null) {
                    val json = rsp2.body()!!.string()
                    AppLogger.debug.e("wx_login", json)
                    // The !! throws if parsing yields null, and the catch turns that into a posted
                    // error instead of calling wechatLogin.
                    AppHelper.wxLoginInfo =
                        JsonUtils.fromJson(json, WxLoginInfo::class.java)!!
                    viewModel.wechatLogin(
                        openId,
                        AppHelper.wxLoginInfo!!.nickName,
                        AppHelper.wxLoginInfo!!.headImgUrl,
                        mobile,
                        device
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that clearing the view model's scope stops this
            // coroutine rather than being reported as a login error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.loginResult.postValue(Resource.error(message = e.toString()))
        }

    }

}
