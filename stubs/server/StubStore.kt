// Stand-in for the app's backend (which cannot be had): the in-memory store the stub server answers from, seeded from
// stubs/server/seed.json (accounts, sessions, codes, price series, robots, products, trades, notices, messages, lives).
package stubs.server

import com.google.gson.Gson
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Random
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class Walk(var start: Double = 1.0, var drift: Double = 0.0, var vol: Double = 0.01, var seed: Long = 1)
class SUser(
    var id: Int = 0, var mobile: String = "", var pwd: String = "", var nickName: String = "", var email: String = "", var openId: String = "",
    var wxName: String = "", var headImg: String = "", var authStatus: Int = 1, var shares: MutableMap<String, Double> = mutableMapOf()
)
class SSymbol(var id: Int = 0, var name: String = "", var symbol: String = "", var code: String = "", var market: Int = 1, var walk: Walk = Walk())
class SRobot(var id: String = "", var robotId: Int = 0, var name: String = "", var englishName: String = "", var img: String = "",
    var brief: String = "", var details: String = "", var walk: Walk = Walk())
class SMember(var robot: String = "", var percent: Double = 0.0)
class SGroup(var groupId: Int = 0, var userId: Int = 0, var groupName: String = "", var updateTime: String = "", var members: List<SMember> = listOf())
class SStrategy(var strId: Int = 0, var name: String = "", var stockacc: String = "", var strtype: Int = 0, var ratio: Double = 0.0,
    var img: String = "", var walk: Walk = Walk())
class SProduct(var id: String = "", var name: String = "", var productName: String = "", var strategies: List<SStrategy> = listOf())
class STrade(var id: Int = 0, var strId: Int = 0, var symbol: String = "", var openclose: Int = 0, var daysAgo: Int = 0, var qty: Int = 0)
class SFile(var name: String = "", var pages: Int = 1)
class SNotice(var id: String = "", var title: String = "", var content: String = "", var daysAgo: Int = 0, var files: List<SFile> = listOf())
class SMessage(var userId: Int = 0, var message: String = "", var daysAgo: Int = 0)
class SLive(var id: Int = 0, var title: String = "", var img: String = "", var intro: String = "", var startHours: Int = 0,
    var hours: Int = 1, var showCount: Int = 0, var likeCount: Int = 0, var moduleType: Int = 0)
class SPage(var page: String = "", var name: String = "", var text: String = "")
class SVersion(var id: Int = 0, var type: Int = 0, var version: String = "", var isForced: Boolean = false, var updateInfo: String = "",
    var createTime: String = "", var size: Int = 0)
class Seed(
    var users: MutableList<SUser> = mutableListOf(), var symbols: List<SSymbol> = listOf(), var compareSymbols: List<Int> = listOf(),
    var compareDefaults: List<Int> = listOf(), var robots: List<SRobot> = listOf(), var maxGroupNumber: Int = 0,
    var groups: MutableList<SGroup> = mutableListOf(), var products: List<SProduct> = listOf(), var trades: List<STrade> = listOf(),
    var notices: List<SNotice> = listOf(), var messages: List<SMessage> = listOf(), var lives: List<SLive> = listOf(),
    var pages: List<SPage> = listOf(), var agreements: List<String> = listOf(), var contact: Map<String, String> = mapOf(),
    var versions: List<SVersion> = listOf()
)

/** A request the store refuses: answered as {code, message, result: null}. */
class Fail(val code: Int, message: String) : Exception(message)

/** One upload kept by the store (identity photos and other files). */
class Upload(val id: String, val userId: Int, val name: String, val type: String, val bytes: ByteArray)

/** Daily bars of one price series over the store's trading days. */
class Bars(val open: DoubleArray, val high: DoubleArray, val low: DoubleArray, val close: DoubleArray)

class StubStore(val seed: Seed) {
    val day: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val time: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Trading days (Monday to Friday), oldest first, about three years up to today. */
    val days: List<LocalDate> = generateSequence(LocalDate.now()) { it.minusDays(1) }
        .filter { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        .takeWhile { it.isAfter(LocalDate.now().minusMonths(38)) }.toList().reversed()
    private val last get() = days.size - 1

    val sessions = mutableMapOf<String, Int>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    val uploads = mutableMapOf<String, Upload>()
    private val compare = mutableMapOf<String, List<Int>>()
    val readNotices = mutableMapOf<Int, MutableSet<String>>()
    val readMessages = mutableSetOf<SMessage>()
    val authRequests = mutableMapOf<Int, Map<String, Any>>()
    private val random = Random()

    val symbolBars = seed.symbols.associate { it.symbol to bars(it.walk) }
    val robotNav = seed.robots.associate { it.id to bars(it.walk).close }
    val strategyNav = seed.products.flatMap { it.strategies }.associate { it.strId to bars(it.walk).close }

    // ---- accounts, sessions and verification codes ----

    fun user(id: Int) = seed.users.first { it.id == id }
    fun byMobile(mobile: String) = seed.users.firstOrNull { it.mobile == mobile }
    fun byEmail(email: String) = seed.users.firstOrNull { email.isNotEmpty() && it.email.equals(email, true) }

    fun newSession(user: SUser): String = UUID.randomUUID().toString().replace("-", "").also { sessions[it] = user.id }

    fun newUser(mobile: String, pwd: String, nickName: String) =
        SUser((seed.users.maxOfOrNull { it.id } ?: 0) + 1, mobile, pwd, nickName).also { seed.users.add(it) }

    /** A new 6-digit code for this account and purpose (1 login, 2 register, 3 reset, 4 email), valid 10 minutes. */
    fun newCode(account: String, type: Int): String {
        val code = String.format("%06d", random.nextInt(1000000))
        codes["$account|$type"] = code to System.currentTimeMillis() + 600_000
        println("[stub-server] verification code $code for $account (type $type)")
        return code
    }

    fun lastCode(account: String, type: Int): String? = codes["$account|$type"]?.first

    /** Checks a code; a used code ([consume]) cannot be used again. */
    fun checkCode(account: String, type: Int, code: String, consume: Boolean) {
        val kept = codes["$account|$type"]
        if (kept == null || kept.second < System.currentTimeMillis() || kept.first != code) throw Fail(400, "验证码错误或已过期")
        if (consume) codes.remove("$account|$type")
    }

    // ---- dates and series ----

    fun parseDay(text: String): LocalDate = try {
        LocalDate.parse(text.trim().take(10), day)
    } catch (e: Exception) {
        throw Fail(400, "日期格式错误: $text")
    }

    /** Index of the last trading day on or before [date]; -1 when before the first. */
    fun indexOf(date: LocalDate) = days.indexOfLast { !it.isAfter(date) }

    /** Trading-day range [base, end] for a period of months back from today (0 = since 1 January). */
    fun monthsRange(months: Int): IntRange {
        val start = if (months > 0) LocalDate.now().minusMonths(months.toLong()) else LocalDate.now().withDayOfYear(1)
        return max(0, days.indexOfLast { it.isBefore(start) }).coerceAtMost(last)..last
    }

    /** Trading days between two dates (both included); returns are measured from the first of them. */
    fun datesRange(start: String, end: String): IntRange {
        val s = parseDay(start)
        val e = parseDay(end)
        if (e.isBefore(s)) throw Fail(400, "结束日期早于开始日期")
        val from = days.indexOfFirst { !it.isBefore(s) }
        return if (from < 0) IntRange.EMPTY else from..indexOf(e)
    }

    /** The trading day [daysAgo] trading days before the latest one. */
    fun dayIndex(daysAgo: Int) = max(0, last - daysAgo)

    private fun bars(w: Walk): Bars {
        val r = Random(w.seed)
        val shape = Random(w.seed + 1)
        val n = days.size
        val close = DoubleArray(n)
        val open = DoubleArray(n)
        val high = DoubleArray(n)
        val low = DoubleArray(n)
        var p = w.start
        for (i in 0 until n) {
            if (i > 0) p *= 1 + w.drift + w.vol * r.nextGaussian()
            close[i] = p
            open[i] = if (i == 0) p else close[i - 1] * (1 + w.vol * 0.3 * shape.nextGaussian())
            high[i] = max(open[i], p) * (1 + abs(shape.nextGaussian()) * w.vol * 0.5)
            low[i] = min(open[i], p) * (1 - abs(shape.nextGaussian()) * w.vol * 0.5)
        }
        return Bars(open, high, low, close)
    }

    /** A value series made of members' daily returns mixed by weight (rebalanced daily). */
    fun mix(parts: List<Pair<DoubleArray, Double>>): DoubleArray {
        val total = parts.sumOf { it.second }
        if (parts.isEmpty() || total <= 0) throw Fail(400, "组合比例无效")
        val out = DoubleArray(days.size) { 1.0 }
        for (i in 1 until days.size) out[i] = out[i - 1] * (1 + parts.sumOf { (s, w) -> (s[i] / s[i - 1] - 1) * w / total })
        return out
    }

    fun productNav(p: SProduct) = mix(p.strategies.map { strategyNav.getValue(it.strId) to it.ratio })

    fun groupNav(members: List<Pair<SRobot, Double>>) = mix(members.map { robotNav.getValue(it.first.id) to it.second })

    fun ret(s: DoubleArray, r: IntRange) = if (r.isEmpty()) 0.0 else s[r.last] / s[r.first] - 1

    /** Return series ({date, dateReturn} from the base of the range) and its total. */
    fun symbolReturn(s: DoubleArray, r: IntRange) = mapOf(
        "cumReturn" to round(ret(s, r)),
        "detail" to r.map { mapOf("date" to days[it].format(day), "dateReturn" to round(s[it] / s[r.first] - 1)) }
    )

    /** Statistics of a value series over a range: total return, the curve and the evaluation indices. */
    fun statistics(s: DoubleArray, r: IntRange): Map<String, Any> {
        val daily = if (r.isEmpty()) listOf() else (r.first + 1..r.last).map { s[it] / s[it - 1] - 1 }
        val cum = ret(s, r)
        val annual = if (daily.isEmpty()) 0.0 else (1 + cum).pow(252.0 / daily.size) - 1
        val mean = daily.average().takeIf { !it.isNaN() } ?: 0.0
        val vol = if (daily.size < 2) 0.0 else sqrt(daily.sumOf { (it - mean) * (it - mean) } / (daily.size - 1) * 252)
        var peak = 0.0
        var drawdown = 0.0
        for (i in r) {
            peak = max(peak, s[i])
            drawdown = max(drawdown, 1 - s[i] / peak)
        }
        val sharpe = if (vol > 0) annual / vol else 0.0
        val calmar = if (drawdown > 0) annual / drawdown else 0.0
        val win = if (daily.isEmpty()) 0.0 else daily.count { it > 0 }.toDouble() / daily.size
        fun pct(v: Double) = String.format("%.2f%%", v * 100)
        fun num(v: Double) = String.format("%.2f", v)
        return symbolReturn(s, r) + mapOf(
            "sharpeRatio" to round(sharpe), "calmarRatio" to round(calmar),
            "items" to listOf(
                "累计收益" to pct(cum), "年化收益" to pct(annual), "最大回撤" to pct(drawdown), "年化波动率" to pct(vol),
                "夏普比率" to num(sharpe), "卡玛比率" to num(calmar), "日胜率" to pct(win)
            ).map { mapOf("name" to it.first, "value" to it.second) }
        )
    }

    fun round(v: Double) = Math.round(v * 10000) / 10000.0

    // ---- robots, products, strategies, symbols ----

    fun robot(idOrRobotId: String) = seed.robots.firstOrNull { it.id == idOrRobotId || it.robotId.toString() == idOrRobotId }
        ?: throw Fail(404, "机器人不存在: $idOrRobotId")

    fun robotJson(r: SRobot, host: String): Map<String, Any> {
        val all = statistics(robotNav.getValue(r.id), 0..last)
        return mapOf(
            "id" to r.id, "name" to r.name, "englishName" to r.englishName, "robotId" to r.robotId, "imgPath" to "$host/img/${r.img}",
            "brief" to r.brief, "details" to r.details, "cumReturn" to round(ret(robotNav.getValue(r.id), monthsRange(3))), "sharpeRatio" to all["sharpeRatio"]!!,
            "calmarRatio" to all["calmarRatio"]!!
        )
    }

    fun symbol(text: String) = seed.symbols.firstOrNull { it.symbol == text || it.id.toString() == text || it.code == text }
        ?: throw Fail(404, "标的不存在: $text")

    fun symbolJson(s: SSymbol, selected: Boolean) =
        mapOf("id" to s.id, "name" to s.name, "symbol" to s.symbol, "isSelect" to selected, "code" to s.code)

    /** Compare symbols chosen for one item (kind: robot, product, strategy), the defaults until the user saves a choice. */
    fun compareOf(userId: Int, kind: String, id: String) = compare["$userId/$kind/$id"] ?: seed.compareDefaults

    fun setCompare(userId: Int, kind: String, id: String, symbols: List<String>) {
        compare["$userId/$kind/$id"] = symbols.map { symbol(it).id }.distinct()
    }

    fun compareList(userId: Int, kind: String, id: String): List<Map<String, Any>> {
        val chosen = compareOf(userId, kind, id)
        return seed.compareSymbols.map { symbolJson(symbol(it.toString()), it in chosen) }
    }

    fun chosenSymbols(userId: Int, kind: String, id: String) = compareOf(userId, kind, id).map { symbolJson(symbol(it.toString()), true) }

    fun product(user: SUser, idOrName: String): SProduct {
        val p = seed.products.firstOrNull { it.id == idOrName || it.productName == idOrName } ?: throw Fail(404, "产品不存在: $idOrName")
        if ((user.shares[p.id] ?: 0.0) <= 0) throw Fail(403, "未持有该产品")
        return p
    }

    fun strategy(strId: Int) = seed.products.firstNotNullOfOrNull { p -> p.strategies.firstOrNull { it.strId == strId }?.let { p to it } }
        ?: throw Fail(404, "策略不存在: $strId")

    /** Trades of a user's products, each with its strategy, product and the close price of its day. */
    fun trades(user: SUser): List<Map<String, Any>> = seed.trades.mapNotNull { t ->
        val (p, s) = strategy(t.strId)
        if ((user.shares[p.id] ?: 0.0) <= 0) return@mapNotNull null
        val sym = symbol(t.symbol)
        val i = dayIndex(t.daysAgo)
        mapOf(
            "id" to t.id.toString(), "openclose" to t.openclose, "pname" to p.name, "productName" to p.productName,
            "stockacc" to s.stockacc, "strType" to s.strtype, "strId" to s.strId, "strname" to s.name, "symbol" to sym.symbol,
            "name" to sym.name, "createdTime" to days[i].atTime(10, 30).format(time), "filledQty" to t.qty,
            "avgprice" to String.format("%.2f", symbolBars.getValue(sym.symbol).close[i]), "dayIndex" to i
        )
    }

    /** Share of a product's strategies (by ratio) holding an open position on each trading day. */
    fun positions(p: SProduct): DoubleArray {
        val total = p.strategies.sumOf { it.ratio }
        val out = DoubleArray(days.size)
        for (s in p.strategies) {
            val held = IntArray(days.size)
            seed.trades.filter { it.strId == s.strId }.forEach { t ->
                for (i in dayIndex(t.daysAgo)..last) held[i] += if (t.openclose == 0) 1 else -1
            }
            for (i in days.indices) if (held[i] > 0) out[i] += s.ratio / total
        }
        return out
    }

    fun strategyJson(p: SProduct, s: SStrategy, host: String) = mapOf(
        "productId" to p.id, "productName" to p.name, "productRealName" to p.productName, "strId" to s.strId, "name" to s.name,
        "stockacc" to s.stockacc, "strtype" to s.strtype, "avatar" to "$host/img/${s.img}",
        "positionPct" to round(positions(SProduct(p.id, p.name, p.productName, listOf(s)))[last]), "ratio" to s.ratio
    )

    // ---- notices, messages, lives ----

    fun noticeDate(n: SNotice) = days[dayIndex(n.daysAgo)].atTime(9, 0).format(time)
    fun readNotices(userId: Int) = readNotices.getOrPut(userId) { mutableSetOf() }
    fun messages(userId: Int) = seed.messages.filter { it.userId == userId }.sortedBy { it.daysAgo }
    fun liveStart(l: SLive): LocalDateTime = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0).plusHours(l.startHours.toLong())

    companion object {
        fun load(file: File = File("stubs/server/seed.json")) = StubStore(Gson().fromJson(file.readText(), Seed::class.java))

        /** One page of a list and its paging numbers. */
        fun <T> page(list: List<T>, page: Int, size: Int): Pair<List<T>, Int> {
            if (page < 1 || size < 1) throw Fail(400, "分页参数错误")
            val from = min(list.size, (page - 1) * size)
            return list.subList(from, min(list.size, from + size)) to (list.size + size - 1) / size
        }
    }
}
