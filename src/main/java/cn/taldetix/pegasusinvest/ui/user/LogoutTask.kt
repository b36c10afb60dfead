/*
 * Calls logout, then clears the stored user data; if logout throws, the clearing is skipped.
 */
package cn.taldetix.pegasusinvest.ui.user

import app.common.AppHelper

class LogoutTask(private val viewModel: UserViewModel) {

    suspend fun execute() {
        viewModel.apiHelper.logout()
        AppHelper.instance.clearUserData()
    }
}
