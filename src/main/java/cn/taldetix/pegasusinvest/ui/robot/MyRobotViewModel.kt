/*
 * Loads, deletes and saves robot compositions through ApiHelper and posts each outcome as a
 * Resource on LiveData for the UI to observe. Each public method starts a coroutine in
 * viewModelScope and posts a loading state first. It then posts success when the response code is
 * 0, or an error with the server code and message otherwise. A thrown exception becomes an error
 * holding the exception text. postValue is used, so observers get the values on the main thread.
 */
package cn.taldetix.pegasusinvest.ui.robot

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.taldetix.pegasusinvest.data.model.ComposeMember
import cn.taldetix.pegasusinvest.data.model.Robot
import cn.taldetix.pegasusinvest.data.model.RobotCompose
import cn.taldetix.pegasusinvest.data.model.RobotGroupRes
import cn.taldetix.pegasusinvest.data.util.Resource

import com.google.gson.Gson

import app.common.JsonUtils
import app.network.api.ApiHelper

import kotlinx.coroutines.launch

import org.json.JSONArray

class MyRobotViewModel(val apiHelper: ApiHelper) : ViewModel() {
    /**
     * Gets the loading state, the group result, and the error from any exception thrown by either
     * request in getMyRobotComposeList.
     */
    val robotGroupLiveData = MutableLiveData<Resource<RobotGroupRes>>()
    /**
     * Gets only a success or a code-based error; no loading state is posted here.
     */
    val robotListLiveData = MutableLiveData<Resource<List<Robot>>>()

    val composeLiveData = MutableLiveData<RobotCompose?>()
    val submitResultLiveData = MutableLiveData<Resource<String>>()
    val deleteResultLiveData = MutableLiveData<Resource<String>>()

    /**
     * Runs the robot list request and then the group list request. A nonzero code on the first
     * still lets the second run, but an exception in either skips everything after it.
     */
    fun getMyRobotComposeList() {
        viewModelScope.launch {
            robotGroupLiveData.postValue(Resource.loading(null))
            try {
                var bean = apiHelper.getRobotList()
                if (bean.code == 0) {
                    if (bean.result != null) {
                        // Serializes the untyped result back to JSON with Gson and wraps it in a
                        // JSONArray so JsonUtils can map each element to Robot; if the result is
                        // not a JSON array, JSONArray throws and the catch posts the error on
                        // robotGroupLiveData.
                        val robotJsonArray = JSONArray(Gson().toJson(bean.result))
                        val robotList = JsonUtils.parseArray(robotJsonArray, Robot::class.java)
                        val robots = ArrayList<Robot>()
                        robots.addAll (robotList)
                        // When the code is 0 but result is null, nothing is posted to this
                        // LiveData.
                        robotListLiveData.postValue(Resource.success(0, robots))
                    }
                } else {
                    robotListLiveData.postValue(Resource.error(bean.code, bean.message))
                }

                var res = apiHelper.getRobotGroupList()
                if (res.code == 0) {
                    if (res.result != null) {
                        // Uses the same Gson round trip to turn the untyped group result into a
                        // RobotGroupRes.
                        val modelRes = JsonUtils.fromJson<RobotGroupRes>(Gson().toJson(res.result), RobotGroupRes::class.java)
                        robotGroupLiveData.postValue(Resource.success(0, modelRes))
                    }
                } else {
                    robotGroupLiveData.postValue(Resource.error(res.code, res.message))
                }
            } catch (e: Exception) {
                robotGroupLiveData.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    fun deleteCompose(groupId: String) {
        viewModelScope.launch {
            deleteResultLiveData.postValue(Resource.loading(null))
            try {
                val res = apiHelper.deleteRobotGroup(groupId)
                if (res.code == 0) {
                    // On success the payload is the server's message, not the deleted groupId.
                    deleteResultLiveData.postValue(Resource.success(0, res.message))
                } else {
                    deleteResultLiveData.postValue(Resource.error(res.code, res.message))
                }
            } catch (e: Exception) {
                deleteResultLiveData.postValue(Resource.error(message = e.toString()))
            }
        }
    }

    /**
     * 提交数据
     */
    fun submitCompose(memberList: List<ComposeMember>, groupId: String, groupName: String) {
        viewModelScope.launch {
            submitResultLiveData.postValue(Resource.loading(null))
            try {
                val contentList: MutableList<ComposeMember> = ArrayList()
                memberList.forEach {
                    // Drops members whose percent is exactly 0.0; for example, shares of 60.0,
                    // 40.0 and 0.0 send only the first two, and if every share is zero an empty
                    // list is still sent.
                    if (it.percent != 0.0) {
                        contentList.add(it)
                    }
                }

                val res = apiHelper.updateRobotGroup(groupId, groupName, contentList)
                if (res.code == 0) {
                    submitResultLiveData.postValue(Resource.success(0, res.message))
                } else {
                    submitResultLiveData.postValue(Resource.error(res.code, res.message))
                }
            } catch (e: Exception) {
                submitResultLiveData.postValue(Resource.error(message = e.toString()))
            }
        }
    }
}
