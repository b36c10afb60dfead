/*
 * Fetches the robot list through ApiHelper inside viewModelScope and posts loading, error or
 * success as a Resource on robots. A non-zero response code becomes an error carrying the server
 * code and message, and any exception becomes an error carrying only its text. The result is
 * serialized with Gson into a JSONArray that JsonUtils parses into Robot objects.
 */
package cn.taldetix.pegasusinvest.ui.robot

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.JsonUtils
import app.network.api.ApiHelper
import cn.taldetix.pegasusinvest.data.model.Robot
import cn.taldetix.pegasusinvest.data.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.launch
import org.json.JSONArray

class RobotViewModel(private val apiHelper: ApiHelper) : ViewModel() {

    val robots = MutableLiveData<Resource<List<Robot>?>>()

    private val reloadTick = MutableLiveData<Any>()

    fun getRobotList() {
        viewModelScope.launch {
            robots.postValue(Resource.loading(null))
            try {
                val r = apiHelper.getRobotList()
                if (r.code != 0) {
                    robots.postValue(Resource.error(r.code, r.message))
                    return@launch
                }
                // With code 0 and a null result nothing more is posted, so observers keep the
                // loading state.
                r.result?.let {
                    val json = Gson().toJson(r.result)
                    val arr = JSONArray(json)
                    val rs: List<Robot>? = JsonUtils.parseArray(arr, Robot::class.java)
                    robots.postValue(Resource.success(0, rs))
                }
            } catch (e: java.lang.Exception) {
                robots.postValue(Resource.error(message = e.toString()))
            }
        }
    }
}
