/*
 * Binds the given openId, nickName and headImg through bindWeChat and reports on wxLoginResult:
 * loading first, then code 2424 on success, or 3535 on a nonzero response code (with its message)
 * or on any exception (with an empty message).
 */
package cn.taldetix.pegasusinvest.ui.user

import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.util.Resource

class BindWxTask(
    private val viewModel: UserViewModel,
    private val openId: String,
    private val nickName: String,
    private val headImg: String,
) {

    suspend fun execute() {
        viewModel.wxLoginResult.postValue(Resource.loading(null))
        try {
            val bean = viewModel.apiHelper.bindWeChat(openId, nickName, headImg)
            if (bean.code != 0) {
                viewModel.wxLoginResult.postValue(Resource.error(3535, bean.message))
                return
            }
            // A non-String result leaves the token and loggedIn untouched, yet 2424 is still
            // posted afterwards.
            if (bean.result != null && bean.result is String) {
                AppHelper.instance.token = bean.result
                AppHelper.loggedIn = true
            }
            viewModel.wxLoginResult.postValue(Resource.success(2424, null))
        } catch (e: Exception) {
            viewModel.wxLoginResult.postValue(Resource.error(3535, ""))
        }
    }
}
