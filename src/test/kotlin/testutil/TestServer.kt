package testutil

import android.os.Looper
import android.view.View
import app.common.AppHelper
import androidx.core.content.FileProvider
import app.network.api.RetrofitClient
import cn.taldetix.pegasusinvest.data.util.ServerManager
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.Duration

/**
 * The server stand-in for tests: started once per JVM (per Robolectric sandbox) on 127.0.0.1, any free port;
 * [start] points ServerManager.serverPath at it.
 */
object TestServer {
    private val server: StubServer by lazy { StubServer.start(0) }

    fun start(): StubServer = server.also {
        ServerManager.serverPath = "http://127.0.0.1:${it.port}/"
        ServerManager.isRemoteEnable = true
    }

    /**
     * A fresh store from the seed (sessions, codes and all changes dropped); the app holds no session, no cached
     * addresses, and none of the flags a screen of an earlier test left (e.g. "open on the user tab").
     */
    fun reset() {
        start().reset()
        AppHelper.clearUserData()
        AppHelper.reopenUserTab = false
        AppHelper.authorized = false
        AppHelper.enabled = false
        ServerManager.staticAddress = null
    }

    /** Gives the app a session for a seed account (stubs/server/seed.json), as a login would. */
    fun login(mobile: String = "13800000001"): String = start().session(mobile).also {
        AppHelper.token = it
        AppHelper.loggedIn = true
    }

    /** The verification code the server last made for this mobile/e-mail and type (1 login, 2 register, 3 reset, 4 email). */
    fun lastCode(account: String, type: Int): String? = start().lastCode(account, type)
}

/** Before each test: a fresh stand-in store, and a session for [mobile] unless it is null. */
class StubServerRule(private val mobile: String? = null) : ExternalResource() {
    override fun before() {
        TestServer.reset()
        mobile?.let { TestServer.login(it) }
    }

    /** Lets the calls still in flight answer within this test, so no late answer (a 401 after the reset) reaches the next. */
    override fun after() {
        val end = System.currentTimeMillis() + 5_000
        while (callsInFlight() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The app's calls to the stand-in started or queued and not yet answered. */
fun callsInFlight(): Int = RetrofitClient.getOkHttpClient().dispatcher.let { it.runningCallsCount() + it.queuedCallsCount() }

/** FileProvider keeps the roots it read in the first test of this JVM, while every test gets new directories. */
fun freshFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Idles the main looper until [condition] holds (background coroutines post to it), failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** [waitUntil], letting 20 ms of simulated time pass each round (delayed posts and frames run). */
fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    condition()
}

/** The screens' one-second click guard lets the next tap through. */
fun click(view: View) {
    Thread.sleep(1_050)
    view.performClick()
}
