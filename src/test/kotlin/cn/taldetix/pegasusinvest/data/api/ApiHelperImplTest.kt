/*
 * Unit tests of ApiHelperImpl's request wrapper. The ApiService is built from a
 * java.lang.reflect.Proxy that logs every method it is called with. The tests show that the remote
 * switch stops calls before they reach the service and that thrown errors become result codes.
 * They also show that cancellation is passed on rather than answered.
 */
package cn.taldetix.pegasusinvest.data.api

import app.network.api.ApiService
import cn.taldetix.pegasusinvest.data.util.ResultBean
import cn.taldetix.pegasusinvest.data.util.ServerManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/** The rules of ApiHelperImpl.handleRequest that every API call rests on. */
class ApiHelperImplTest {

    /**
     * Names of the service methods reached, in call order. The list is shared by every service a
     * test builds.
     */
    private val calls = mutableListOf<String>()

    /**
     * An ApiService whose every method records its name and then gives what [answer] gives
     * (queryCurrentTrade is written out so that it may throw checked exceptions).
     */
    private fun service(answer: () -> Any): ApiService {
        // Every method, suspend or not, gets answer()'s value or its exception. The arguments are
        // ignored.
        val proxy = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, _ ->
            calls.add(m.name)
            answer()
        } as ApiService
        return object : ApiService by proxy {
            /**
             * A dynamic proxy would wrap a checked IOException or TimeoutException in
             * UndeclaredThrowableException, so this method throws them itself.
             */
            override suspend fun queryCurrentTrade(): ResultBean {
                calls.add("queryCurrentTrade")
                return answer() as ResultBean
            }
        }
    }

    @After
    fun tearDown() {
        // The switch is global, so it is set back to true for the tests that follow.
        ServerManager.isRemoteEnable = true
    }

    @Test
    fun remoteOffAnswers1000WithoutTouchingTheServerOrTheFile() = runBlocking {
        ServerManager.isRemoteEnable = false
        val helper = ApiHelperImpl(service { ResultBean(0, "ok", null) })
        // Using a file that does not exist shows the upload never reads it while remote calls are
        // off.
        val missing = File("does-not-exist.jpg")
        for (r in listOf(helper.sendSmsCode("13800000001", 1), helper.getUserInfo(), helper.uploadFile(missing))) {
            assertEquals(1000, r.code)
            assertEquals("接口请求已屏蔽", r.message)
        }
        assertTrue(calls.isEmpty())
    }

    @Test
    fun failuresComeBackAsCodes() = runBlocking {
        val ok = ResultBean(0, "ok", "token")
        assertEquals(ok, ApiHelperImpl(service { ok }).login("m", "p", "d", "n", "", "", ""))
        // IOException and its subclass SocketTimeoutException give 111, TimeoutException gives
        // 222, and anything else gives 333.
        val cases = listOf<Pair<Throwable, Int>>(
            IOException("down") to 111,
            SocketTimeoutException("read timed out") to 111,
            TimeoutException("late") to 222,
            IllegalStateException("bad json") to 333
        )
        for ((error, code) in cases) {
            val r = ApiHelperImpl(service { throw error }).queryCurrentTrade()
            assertEquals(error.toString(), code, r.code)
            // The message is the code as text, except for 333, which carries the exception's
            // toString.
            assertEquals(if (code == 333) error.toString() else "$code", r.message)
        }
        // an answer that is not a ResultBean is an error too
        val wrong = ApiHelperImpl(service { "text" }).getRobotList()
        assertEquals(333, wrong.code)
        assertTrue(wrong.message.startsWith("java.lang.ClassCastException"))
        // Each call reached the service once and in order, so no request is retried.
        assertEquals(listOf("login") + List(cases.size) { "queryCurrentTrade" } + "getRobotList", calls)
    }

    @Test
    fun aCancelledCallerIsCancelledNotAnswered() = runBlocking {
        val helper = ApiHelperImpl(service { throw CancellationException("cancelled") })
        var answer: ResultBean? = null
        val job = launch { answer = helper.queryCurrentTrade() }
        job.join()
        // The cancellation propagates and cancels the job, and answer is never set.
        assertTrue(job.isCancelled)
        assertNull(answer)
    }
}
