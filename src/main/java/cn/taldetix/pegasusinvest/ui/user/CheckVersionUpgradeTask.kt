/*
 * Fetches version info with getVersion and posts it on versionResult as a VersionBean, with
 * isManual deciding whether failures surface. Loading is posted first on every run, but errors are
 * posted only for manual checks, so an automatic check that fails leaves versionResult at loading.
 */
package cn.taldetix.pegasusinvest.ui.user

import app.common.JsonUtils
import cn.taldetix.pegasusinvest.data.model.VersionBean
import cn.taldetix.pegasusinvest.data.util.Resource
import com.google.gson.Gson

class CheckVersionUpgradeTask(
    private val viewModel: UserViewModel,
    private val isManual: Boolean
) {

    suspend fun execute() {
        viewModel.versionResult.postValue(Resource.loading(null))
        try {
            val bean = viewModel.apiHelper.getVersion()
            if (bean.code != 0) {
                if (isManual) viewModel.versionResult.postValue(
                    Resource.error(
                        bean.code,
                        bean.message
                    )
                )
                return
            }
            // The untyped result is serialized back to JSON so JsonUtils can map it onto
            // VersionBean.
            val resultJson = Gson().toJson(bean.result)
            val data = JsonUtils.fromJson(resultJson, VersionBean::class.java)
            // The success code is 9898 for manual checks and 0 otherwise, which lets observers
            // tell the two apart.
            viewModel.versionResult.postValue(
                Resource.success(
                    if (isManual) 9898 else 0,
                    data
                )
            )
        } catch (e: Exception) {
            if (isManual) {
                viewModel.versionResult.postValue(Resource.error(0, e.toString()))
            }
        }
    }

}
