/*
 * Queries the unread-message count and posts it on unReadResult as an UnReadResult after a loading
 * state. A nonzero response code posts that code and message, and an exception posts code 0 with
 * the exception text.
 */
package cn.taldetix.pegasusinvest.ui.user

import app.common.JsonUtils
import cn.taldetix.pegasusinvest.data.model.UnReadResult
import cn.taldetix.pegasusinvest.data.util.Resource
import com.google.gson.Gson
import org.json.JSONObject

class QueryUnReadCountTask(private val viewModel: UserViewModel) {

    suspend fun execute() {
        viewModel.unReadResult.postValue(Resource.loading(null))
        try {
            val bean = viewModel.apiHelper.queryUnReadMessage()
            if (bean.code != 0) {
                viewModel.unReadResult.postValue(Resource.error(bean.code, bean.message))
                return
            }
            if (bean.result != null) {
                val resultJson = Gson().toJson(bean.result)
                // The payload keeps its data one level down, under a nested "result" key, so only
                // that inner object is mapped onto UnReadResult.
                val result = JSONObject(resultJson).optJSONObject("result")
                val data = JsonUtils.fromJson(result.toString(), UnReadResult::class.java)
                viewModel.unReadResult.postValue(Resource.success(0, data))
            }
        } catch (e: Exception) {
            viewModel.unReadResult.postValue(Resource.error(0, e.toString()))
        }
    }
}
