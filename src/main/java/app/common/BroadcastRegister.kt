package app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The registered flag is set to true by registerLocal, so unregisterLocal then unregisters from
 * the LocalBroadcastManager; otherwise it defers to unregister, which takes the context path.
 */
class BroadcastRegister(
    private val context: Context,
    reg: BroadcastRegister.ReceiverCallback?
) {
	private var registered: Boolean = false
	val filter = IntentFilter()
	private val receiver = CallbackReceiver(reg)

	interface ReceiverCallback {
		fun onReceived(context: Context?, intent: Intent?)
	}

    class CallbackReceiver(
        private val callback: ReceiverCallback?
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
			callback?.onReceived(context, intent)
		}
	}

    /**
     * Registers the receiver for the filter's actions with the LocalBroadcastManager.
     */
    fun registerLocal() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        registered = true
    }

    /**
     * Failures, such as unregistering a receiver that was never registered, are only logged and
     * never rethrown.
     */
    fun unregister() {
        try {
            if (registered) {
                unregisterLocal()
            } else {
                context.unregisterReceiver(receiver)
            }
        } catch (e: Exception) {
            AppLogger.debug.d(TAG, "广播注销失败。", e)
        }
    }

    /**
     * When not registered this calls unregister, which in turn never calls back here while the
     * flag is false, so the two methods do not recurse into each other.
     */
    fun unregisterLocal() {
        try {
            if (registered) {
                val manager = LocalBroadcastManager.getInstance(context)
                manager.unregisterReceiver(receiver)
                registered = false
            } else {
                unregister()
            }
        } catch (e: Exception) {
            AppLogger.debug.d(TAG, "广播注销失败。", e)
        }
    }

	companion object {
		private const val TAG = "BroadcastRegister"

		/**
		 * Registers [callback] for the given local broadcast actions and returns the register.
		 */
		fun registerLocal(context: Context, callback: ReceiverCallback?, vararg actions: String): BroadcastRegister {
			val register = BroadcastRegister(context, callback)
			actions.forEach { register.filter.addAction(it) }
			register.registerLocal()
			return register
		}
	}
}
