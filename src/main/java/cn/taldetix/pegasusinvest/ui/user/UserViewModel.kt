/*
 * Holds the user screen's state as LiveData streams and starts the API work that fills them.
 * queryUserInfo and uploadFile run inline in viewModelScope, while the other operations each build
 * a task object that receives this view model, calls apiHelper and posts to its public
 * MutableLiveData fields. Every update goes through postValue, so LiveData may deliver only the
 * latest of several quick posts, and a loading state can be skipped. Some streams are shared, and
 * resultData carries the successes of three different tasks, told apart by ResultBean code.
 */
package cn.taldetix.pegasusinvest.ui.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.JsonUtils
import app.network.api.CoroutineLauncher
import app.network.api.ApiHelper
import cn.taldetix.pegasusinvest.data.model.ContactUsResponse
import cn.taldetix.pegasusinvest.data.model.UnReadResult
import cn.taldetix.pegasusinvest.data.model.UploadResponse
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.data.model.VersionBean
import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean
import com.google.gson.Gson
import java.io.File

class UserViewModel constructor(val apiHelper: ApiHelper) : ViewModel() {

    /**
     * Only userInfo is exposed read-only; the other fields stay mutable because the task classes
     * post to them directly.
     */
    private val userInfoData = MutableLiveData<Resource<UserInfo>>()
    val userInfo: LiveData<Resource<UserInfo>> = userInfoData
    val uploadResult = MutableLiveData<Resource<UploadResponse>>()
    val resultData = MutableLiveData<Resource<ResultBean>>()
    val contactUsResult = MutableLiveData<Resource<ContactUsResponse>>()
    val unReadResult = MutableLiveData<Resource<UnReadResult>>()
    val protocolResult = MutableLiveData<Resource<Int>>()
    /**
     * Shared by BindWxTask (2424/3535) and GetWxLoginInfoTask (1515/1616), so observers must
     * branch on the code.
     */
    val wxLoginResult = MutableLiveData<Resource<WxLoginInfo>>()
    val versionResult = MutableLiveData<Resource<VersionBean>>()

    fun queryUserInfo() {
        CoroutineLauncher.launch(viewModelScope) {
            userInfoData.postValue(Resource.loading(null))
            try {
                val bean = apiHelper.getUserInfo()
                if (bean.code != 0) {
                    userInfoData.postValue(Resource.error(bean.code, bean.message))
                    return@launch
                }
                if (bean.result != null) {
                    val resultJson = Gson().toJson(bean.result)
                    val data = JsonUtils.fromJson(resultJson, UserInfo::class.java)
                    userInfoData.postValue(Resource.success(0, data))
                }
            } catch (e: Exception) {
                userInfoData.postValue(Resource.error(0, e.toString()))
            }
        }
    }

    /**
     * A null file returns before any state is posted.
     */
    fun uploadFile(file: File?) {
        if (file == null) return
        CoroutineLauncher.launch(viewModelScope) {
            uploadResult.postValue(Resource.loading(null))
            try {
                val bean = apiHelper.uploadFile(file)
                if (bean.code != 0) {
                    uploadResult.postValue(Resource.error(bean.code, bean.message))
                    return@launch
                }
                if (bean.result != null) {
                    // A String result is wrapped directly with the UploadResponse constructor, and
                    // any other shape is round-tripped through Gson into UploadResponse.
                    uploadResult.postValue(
                        Resource.success(
                            0,
                            if (bean.result is String) UploadResponse(bean.result)
                            else {
                                val resultJson = Gson().toJson(bean.result)
                                JsonUtils.fromJson(resultJson, UploadResponse::class.java)
                            }
                        )
                    )
                }
            } catch (e: Exception) {
                uploadResult.postValue(Resource.error(0, e.toString()))
            }
        }
    }

    // Launchers of the task classes: each runs one task in this view model's scope.
    private fun launchTask(task: suspend () -> Unit) = CoroutineLauncher.launch(viewModelScope) { task() }

    fun queryUnReadCount() = launchTask { QueryUnReadCountTask(this).execute() }

    fun checkVersionUpgrade(isManual: Boolean) = launchTask { CheckVersionUpgradeTask(this, isManual).execute() }

    /**
     * Unlike its neighbours, this is suspend and runs in the caller's coroutine instead of
     * launching one.
     */
    suspend fun queryCustomerServiceInfo() = QueryCustomerServiceInfoTask(this).execute()

    /**
     * No LiveData field is updated for logout.
     */
    fun logout() = launchTask { LogoutTask(this).execute() }

    fun sendCodeToEmail(email: String) = launchTask { SendCodeToEmailTask(this, email).execute() }

    fun updateUserEmail(email: String, code: String) = launchTask { UpdateUserEmailTask(this, email, code).execute() }

    fun bindWx(openId: String, nickName: String, headImg: String) =
        launchTask { BindWxTask(this, openId, nickName, headImg).execute() }

    fun queryUserProtocol() = launchTask { QueryUserProtocolTask(this).execute() }

    fun getWxLoginInfo(code: String) = launchTask { GetWxLoginInfoTask(this, code).execute() }

    /**
     * The arguments arrive as name, authType, idNumber, list and are passed to the task's
     * constructor in a different order, matched here by position.
     */
    fun submitAuthorize(name: String, authType: String, idNumber: String, list: MutableList<UploadResponse>) =
        launchTask { SubmitAuthorizeTask(this, list, idNumber, name, authType).execute() }
}
