/*
 * Runs the WeChat OAuth exchange in two requests: the authorization code is traded for an access
 * token and openid, and those two values then fetch the user's profile. The profile JSON is parsed
 * into WxLoginInfo, stored in AppHelper.wxLoginInfo and posted on wxLoginResult with code 1515.
 * Every failure path, whether an unsuccessful response, a missing body, a missing field or a parse
 * exception, posts 1616 with an empty message. No loading state is posted.
 */
package cn.taldetix.pegasusinvest.ui.user

import app.common.AppHelper
import app.common.AppLogger
import app.common.JsonUtils
import app.network.api.DownloadService as WxApiService
import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager
import org.json.JSONObject

class GetWxLoginInfoTask(
    private val viewModel: UserViewModel,
    private val code: String
) {
    suspend fun execute() {
        try {
            // The app id and secret come from ServerManager, and the code is inserted as given,
            // without URL encoding.
            val url = String.format(
                "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                ServerManager.wxAppId,
                ServerManager.wxSecretId,
                code
            )
            val response = rawDownloadService().downloadFile(url)
            // An unsuccessful response or an empty body ends the task here, before any JSON
            // parsing.
            if (!response.isSuccessful || response.body() == null) {
                viewModel.wxLoginResult.postValue(Resource.error(1616, ""))
                return
            }
            val json = JSONObject(response.body()!!.string())
            // getString throws for a missing field (WeChat's error object), so no second request
            // is made and 1616 is posted.
            val accessToken = json.getString("access_token")
            val openId = json.getString("openid")
            // The second request needs both values from the token response.
            val userInfoUrl = String.format(
                "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                accessToken, openId
            )
            val userInfoResponse = rawDownloadService().downloadFile(userInfoUrl)
            if (userInfoResponse.isSuccessful && userInfoResponse.body() != null) {
                val content = userInfoResponse.body()!!.string()
                AppLogger.debug.e("user_wx_login", content)
                val loginInfo = JsonUtils.fromJson(content, WxLoginInfo::class.java)
                AppHelper.wxLoginInfo = loginInfo
                viewModel.wxLoginResult.postValue(
                    Resource.success(
                        1515, loginInfo
                    )
                )
            } else {
                viewModel.wxLoginResult.postValue(Resource.error(1616, ""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.wxLoginResult.postValue(Resource.error(1616, ""))
        }
    }

    /**
     * Both requests go through the download service obtained for ServerManager.serverPath, each
     * passing its full URL.
     */
    private fun rawDownloadService() = WxApiService.Holder.getInstance(ServerManager.serverPath)
}
