package app.events

import android.view.View
import app.common.AppHelper
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.login.LoginActivity

/**
 * Confirm of the "session expired" dialog on the main screen: forgets the user and the session
 * code, opens the login screen and closes the main screen.
 */
class LogoutClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Cleared before the login screen starts, so it opens with no user and no session code.
        AppHelper.clearUserData()
        AppHelper.saveSessionCode(activity, "")
        BaseActivity.start(activity, cls = LoginActivity::class.java)
        // Finished after starting login, so the task is never left without a screen.
        activity.finish()
    }
}
