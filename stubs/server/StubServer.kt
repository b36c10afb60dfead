// Stand-in for the app's backend (which cannot be had): an HTTP server on 127.0.0.1 answering every path of
// app.network.api.ApiService and QuoteApiService in the app's envelopes, plus the files the app opens (pdf, apk, images, h5).
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One request as the handlers see it: query, JSON body, raw body, the caller's session and the server's own address. */
class Req(val ex: HttpExchange, val query: Map<String, String>, val raw: ByteArray, val host: String) {
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
    }
    var user: SUser? = null
    val me get() = user!!
    var token = ""

    fun q(name: String) = query[name] ?: throw Fail(400, "缺少参数 $name")
    fun qInt(name: String) = q(name).toIntOrNull() ?: throw Fail(400, "参数 $name 不是数字")
    fun s(name: String) = body.get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""
    fun i(name: String) = body.get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
        ?: throw Fail(400, "参数 $name 不是数字")
}

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = http.address.port
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    @Volatile private var state = StubStore.load().let { it to StubApi(it) }
    val store: StubStore get() = state.first

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** Drops every change: a fresh store from the seed file (sessions, codes, uploads and read states cleared). */
    fun reset() {
        state = StubStore.load().let { it to StubApi(it) }
    }

    /** The last verification code made for an account (mobile or e-mail) and purpose, as printed to the log. */
    fun lastCode(account: String, type: Int): String? = store.let { synchronized(it) { it.lastCode(account, type) } }

    /** A session for a seed account, as user/login would give (for tests that start behind the login screen). */
    fun session(mobile: String): String = store.let { synchronized(it) { it.newSession(it.byMobile(mobile)!!) } }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/')
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val req = Req(ex, query, ex.requestBody.readBytes(), "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"))
            val (store, api) = state
            val file = StubFiles.route(path)
            if (file != null) return StubFiles.serve(store, req, file.first, file.second)
            val route = api.routes[ex.requestMethod + " " + path] ?: return send(ex, 404, "text/plain", "no such path: $path".toByteArray())
            val quote = path == "quote"
            val answer: Any? = synchronized(store) {
                try {
                    req.token = ex.requestHeaders.getFirst(TOKEN_HEADER) ?: ""
                    req.user = store.sessions[req.token]?.let { store.user(it) }
                    if (req.user == null && path !in StubApi.OPEN) throw Fail(401, "登录已失效，请重新登录")
                    val (message, result) = route(req)
                    if (quote) result else mapOf("code" to 0, "message" to message, "result" to result)
                } catch (e: Fail) {
                    if (quote) mapOf("status" to e.code, "msg" to e.message)
                    else mapOf("code" to e.code, "message" to e.message, "result" to null)
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    companion object {
        /** The header the app's OkHttp client (RetrofitClient) sends the session token in. */
        const val TOKEN_HEADER = "sessionCode"

        fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray, headers: Map<String, String> = mapOf()) {
            ex.responseHeaders.add("Content-Type", type)
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        /** Starts the stand-in on 127.0.0.1 ([port] 0 = any free port) with a fresh store from the seed file. */
        fun start(port: Int): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
            val server = StubServer(http, pool)
            http.executor = pool
            http.createContext("/") { server.handle(it) }
            http.start()
            println("[stub-server] listening on http://127.0.0.1:${server.port}/")
            return server
        }

        /** Start command: `stubs.server.StubServer [port]` (default 8765, the app's default ServerManager.serverPath). */
        @JvmStatic
        fun main(args: Array<String>) {
            start(args.firstOrNull()?.toInt() ?: 8765)
            Thread.currentThread().join()
        }
    }
}
