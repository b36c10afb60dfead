package app.common

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastRegisterTest {

    @Test
    fun localReceiverGetsItsActionsUntilUnregistered() {
        val context = RuntimeEnvironment.getApplication()
        val received = mutableListOf<String?>()
        val register = BroadcastRegister.registerLocal(context, object : BroadcastRegister.ReceiverCallback {
            override fun onReceived(context: Context?, intent: Intent?) {
                received.add(intent?.action)
            }
        }, "broadcast.goto.login", "action.SWITCH_THEME")

        AppHelper.sendLocalBroadcastAction(context, "broadcast.goto.login")
        AppHelper.sendLocalBroadcastAction(context, "other.action")
        AppHelper.sendLocalBroadcast(context, Intent("action.SWITCH_THEME"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("broadcast.goto.login", "action.SWITCH_THEME"), received)

        register.unregisterLocal()
        AppHelper.sendLocalBroadcastAction(context, "broadcast.goto.login")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, received.size)
    }
}
