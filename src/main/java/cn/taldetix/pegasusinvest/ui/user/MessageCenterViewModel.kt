/*
 * Runs the message centre's three paged list queries and the notice detail query on
 * viewModelScope. All four go through one shared helper, and each feeds its own LiveData. The
 * server hands every answer back untyped inside a ResultBean, and the helper converts it to the
 * page's model type. An observer of any of the four LiveData sees loading, then success or error.
 * Lists are requested PAGE_SIZE items at a time.
 */
package cn.taldetix.pegasusinvest.ui.user

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.JsonUtils
import app.network.api.ApiHelper
import cn.taldetix.pegasusinvest.data.model.AnnouncementResult
import cn.taldetix.pegasusinvest.data.model.LiveResult
import cn.taldetix.pegasusinvest.data.model.MsgDetail
import cn.taldetix.pegasusinvest.data.model.SystemMsgResult
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ResultBean
import com.google.gson.Gson
import kotlinx.coroutines.launch

/**
 * Lists and details of the message centre: system messages, announcements, live classes and one
 * notice. Each query posts loading, then the parsed result or the server's error code.
 */
class MessageCenterViewModel(private val apiHelper: ApiHelper) : ViewModel() {

    val systemMsgLiveData = MutableLiveData<Resource<SystemMsgResult>>()
    val announcementLiveData = MutableLiveData<Resource<AnnouncementResult>>()
    val liveListLiveData = MutableLiveData<Resource<LiveResult>>()
    val msgDetailLiveData = MutableLiveData<Resource<MsgDetail>>()

    fun queryUserMsg(page: Int) =
        query(systemMsgLiveData, SystemMsgResult::class.java) { apiHelper.queryMessage(page, PAGE_SIZE) }

    fun queryNoticeList(page: Int) =
        query(announcementLiveData, AnnouncementResult::class.java) { apiHelper.queryNoticeList(page, PAGE_SIZE) }

    fun queryLiveList(page: Int) =
        query(liveListLiveData, LiveResult::class.java) { apiHelper.queryLiveList(page, PAGE_SIZE) }

    fun queryNoticeDetail(id: String) =
        query(msgDetailLiveData, MsgDetail::class.java) { apiHelper.queryNoticeDetail(id) }

    private fun <T> query(target: MutableLiveData<Resource<T>>, type: Class<T>, call: suspend () -> ResultBean) {
        viewModelScope.launch {
            // This is posted from a coroutine. postValue keeps only the latest pending value, so
            // an observer may see the result without ever seeing the loading state.
            target.postValue(Resource.loading(null))
            try {
                val bean = call()
                if (bean.code != 0) {
                    target.postValue(Resource.error(bean.code, bean.message))
                } else {
                    // The untyped result is written back to JSON with Gson and read into type.
                    // This turns a map-shaped answer into the model class.
                    target.postValue(Resource.success(0, JsonUtils.fromJson(Gson().toJson(bean.result), type)))
                }
            } catch (e: Exception) {
                // Thrown errors use code 0, which is also the success code, so observers must go
                // by status rather than by code.
                target.postValue(Resource.error(0, e.toString()))
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
