/*
 * Runs a real login and user-info request through RetrofitClient's ApiService. The requests go to
 * the stub server that StubServerRule sets up around the test.
 */
package app.network.api

import app.common.AppHelper
import app.common.md5
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.StubServerRule

@RunWith(RobolectricTestRunner::class)
class RetrofitClientStubServerTest {
    @get:Rule
    val server = StubServerRule()

    /** Login through RetrofitClient's ApiService: the session token it returns is carried by later calls. */
    @Test
    fun loginThenSessionCarriesToUserInfo() = runBlocking {
        val api = ApiHelperImpl(RetrofitClient.apiService)

        // The password is sent as its md5 hash.
        val ok = api.login("13800000001", md5("abc12345"), "dev", "test", "", "", "")
        assertEquals(0, ok.code)
        // The token is stored in AppHelper.token so that the next request carries it. Without this
        // step, getUserInfo would not be tied to the session.
        AppHelper.token = ok.result as String

        val info = api.getUserInfo()
        assertEquals(0, info.code)
        assertTrue(info.result.toString().contains("mobile=13800000001"))
    }
}
