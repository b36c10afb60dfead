package app.ui.callbacks

import android.content.Context
import android.content.Intent
import app.common.BroadcastRegister
import cn.taldetix.pegasusinvest.ui.base.BaseActivity

/**
 * Hands the local broadcasts registered for an activity's actions to its onReceive.
 */
class ReceiverCallback(private val activity: BaseActivity) : BroadcastRegister.ReceiverCallback {
    override fun onReceived(context: Context?, intent: Intent?) {
        // A null context falls back to the activity, so onReceive always gets a non-null one.
        activity.onReceive(context ?: activity, intent)
    }
}
