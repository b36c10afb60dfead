// Stand-in for the app's backend (which cannot be had): the handlers of every ApiService and QuoteApiService path,
// each computing its answer from the in-memory StubStore and the request.
package stubs.server

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

typealias Handler = (Req) -> Pair<String, Any?>

class StubApi(private val st: StubStore) {
    private val ok = "ok"
    private fun dayOf(i: Int) = st.days[i].format(st.day)

    val routes: Map<String, Handler> = mapOf(
        // ---- verification codes, accounts, sessions ----
        // a code for a known account (login, reset) or a free one (register, e-mail binding)
        "POST code/sms" to { r -> sendCode(r.s("mobile"), r.i("type"), Regex("\\+?\\d{6,15}"), st.byMobile(r.s("mobile")), listOf(1, 3), 2) },
        "POST code/email" to { r -> sendCode(r.s("email"), r.i("type"), Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), st.byEmail(r.s("email")), listOf(3), 4) },
        "POST code/check/register" to { r -> st.checkCode(r.s("mobile"), 2, r.s("verificationCode"), false); ok to null },
        "POST code/check/reset" to { r ->
            st.checkCode(r.s("mobile").ifEmpty { r.s("email") }, 3, r.s("verificationCode"), false); ok to null
        },
        "POST user/register" to { r ->
            val mobile = r.s("mobile")
            if (st.byMobile(mobile) != null) throw Fail(409, "该手机号已注册")
            st.checkCode(mobile, 2, r.s("verificationCode"), true)
            val user = st.newUser(mobile, r.s("pwd"), r.s("wechatNickName").ifEmpty { "用户" + mobile.takeLast(4) })
            bindWx(r, user)
            "注册成功" to null
        },
        "POST user/login" to { r ->
            val user = st.byMobile(r.s("mobile")) ?: throw Fail(404, "该手机号未注册")
            if (user.pwd != r.s("pwd")) throw Fail(403, "密码错误")
            bindWx(r, user)
            ok to st.newSession(user)
        },
        "POST user/login/code" to { r ->
            val user = st.byMobile(r.s("mobile")) ?: throw Fail(404, "该手机号未注册")
            st.checkCode(user.mobile, 1, r.s("verificationCode"), true)
            ok to st.newSession(user)
        },
        "POST user/wechat/login" to { r ->
            val openId = r.s("openId").ifEmpty { throw Fail(400, "缺少 openId") }
            val user = st.seed.users.firstOrNull { it.openId == openId }
                ?: st.byMobile(r.s("mobile"))?.also { bindWx(r, it) }
                ?: throw Fail(402, "该微信尚未绑定账号，请先注册或登录")
            ok to st.newSession(user)
        },
        "POST user/wechat/bind" to { r ->
            if (r.s("openId").isEmpty()) throw Fail(400, "缺少 openId")
            bindWx(r, r.me)
            "绑定成功" to r.token
        },
        "GET user/info" to { r ->
            val u = r.me
            ok to mapOf(
                "mobile" to u.mobile, "nickName" to u.nickName, "email" to u.email, "thirdPartyNickName" to u.wxName,
                "headImgUrl" to if (u.headImg.isEmpty() || "://" in u.headImg) u.headImg else "${r.host}/img/${u.headImg}", "cusAuthStatus" to u.authStatus
            )
        },
        "POST user/logout" to { r -> st.sessions.remove(r.token); "已退出" to null },
        "POST user/password" to { r ->
            if (r.me.pwd != r.s("oldPwd")) throw Fail(403, "原密码错误")
            r.me.pwd = r.s("newPwd")
            "密码已修改" to null
        },
        "POST user/email" to { r ->
            val email = r.s("email")
            if (st.byEmail(email)?.let { it != r.me } == true) throw Fail(409, "该邮箱已被绑定")
            st.checkCode(email, 4, r.s("verificationCode"), true)
            r.me.email = email
            "邮箱已绑定" to null
        },
        "POST user/password/reset" to { r -> resetPwd(r, st.byMobile(r.s("mobile")), r.s("mobile")) },
        "POST user/password/reset/email" to { r -> resetPwd(r, st.byEmail(r.s("email")), r.s("email")) },
        "POST file/upload" to { r ->
            val part = StubFiles.multipart(r) ?: throw Fail(400, "没有上传文件")
            val id = "F" + (st.uploads.size + 1)
            st.uploads[id] = Upload(id, r.me.id, part.first, part.second, part.third)
            "上传成功" to mapOf("id" to id, "url" to "${r.host}/files/upload/$id")
        },
        "POST user/auth" to { r ->
            val ids = r.body.getAsJsonArray("authImgIds")?.map { it.asString } ?: listOf()
            if (ids.isEmpty() || ids.any { st.uploads[it]?.userId != r.me.id }) throw Fail(400, "请上传证件照片")
            if (r.s("name").isBlank() || r.s("authNumber").isBlank()) throw Fail(400, "请填写姓名和证件号码")
            st.authRequests[r.me.id] = mapOf("images" to ids, "name" to r.s("name"), "number" to r.s("authNumber"), "type" to r.i("authType"))
            r.me.authStatus = 4
            "已提交，等待审核" to null
        },
        // ---- static information ----
        "GET static/address" to { r ->
            fun url(page: String) = "${r.host}/h5/$page.html"
            val pages = st.seed.agreements.map { p -> st.seed.pages.first { it.page == p } }
            ok to mapOf(
                "agreement" to mapOf(
                    "nameList" to pages.map { it.name }, "registerAgreementUrl" to url("register"), "authAgreementUrl" to url("auth"),
                    "privacyAgreementUrl" to url("privacy"), "registerAgreementUrl02" to url("service")
                ),
                "registerAgreements" to pages.mapIndexed { i, p -> mapOf("id" to i + 1, "name" to p.name, "url" to url(p.page)) },
                "liveUrl" to url("live-detail"), "livePage" to url("live")
            )
        },
        "GET service/contact" to { r ->
            val c = st.seed.contact
            ok to mapOf("phone" to c["phone"], "wechatUserName" to c["wechatUserName"], "qrCodeUrl" to "${r.host}/img/${c["qr"]}")
        },
        "GET version" to { r ->
            val v = st.seed.versions.filter { it.type.toString() == r.q("type") }.maxByOrNull { it.id } ?: throw Fail(404, "没有版本信息")
            ok to mapOf(
                "id" to v.id, "type" to v.type, "version" to v.version, "isForced" to v.isForced,
                "uploadUrl" to "${r.host}/files/app-${v.version}.apk", "updateInfo" to v.updateInfo, "createTime" to v.createTime
            )
        },
        // ---- robots and groups ----
        "GET robot/list" to { r -> ok to st.seed.robots.map { st.robotJson(it, r.host) } },
        "GET robot/detail" to { r ->
            val robot = st.robot(r.q("id"))
            val range = st.monthsRange(r.qInt("months"))
            ok to detail(r, range, st.robotNav.getValue(robot.id), "robot", robot.id) + ("robotInfo" to st.robotJson(robot, r.host))
        },
        "GET robot/group/list" to { r ->
            ok to mapOf("maxGroupNumber" to st.seed.maxGroupNumber, "robotGroupList" to st.seed.groups.filter { it.userId == r.me.id }.map { g ->
                mapOf("groupId" to g.groupId, "groupName" to g.groupName, "updateTime" to g.updateTime,
                    "robotPercentList" to g.members.mapIndexed { i, m ->
                        val robot = st.robot(m.robot)
                        mapOf("id" to robot.id, "robotId" to robot.robotId, "name" to robot.name, "number" to i + 1, "percent" to m.percent)
                    })
            })
        },
        "POST robot/group/update" to { r ->
            val name = r.s("groupName").trim().ifEmpty { throw Fail(400, "请输入组合名称") }
            val members = r.body.getAsJsonArray("robotGroupList")?.map {
                val o = it.asJsonObject
                SMember(st.robot(o.get("robotId").asString).id, o.get("percent").asDouble)
            } ?: listOf()
            if (members.isEmpty() || members.any { it.percent <= 0 } || abs(members.sumOf { it.percent } - 100) > 0.01)
                throw Fail(400, "组合比例之和须为100%")
            val mine = st.seed.groups.filter { it.userId == r.me.id }
            val group = mine.firstOrNull { it.groupId.toString() == r.s("groupId") } ?: run {
                if (mine.size >= st.seed.maxGroupNumber) throw Fail(400, "组合数量已达上限")
                SGroup((st.seed.groups.maxOfOrNull { it.groupId } ?: 0) + 1, r.me.id).also { st.seed.groups.add(it) }
            }
            group.groupName = name
            group.members = members
            group.updateTime = LocalDateTime.now().format(st.time)
            "保存成功" to group.groupId
        },
        "POST robot/group/delete" to { r ->
            val id = r.s("groupId")
            if (!st.seed.groups.removeIf { it.userId == r.me.id && it.groupId.toString() == id }) throw Fail(404, "组合不存在")
            "删除成功" to null
        },
        "POST robot/group/statistics" to { r ->
            val members = r.body.getAsJsonArray("robotPercentList")?.map {
                st.robot(it.asJsonObject.get("robotId").asString) to it.asJsonObject.get("percent").asDouble
            } ?: listOf()
            ok to detail(r, st.monthsRange(r.i("monthsNum")), st.groupNav(members), "robot", r.s("groupId"), "statisticsGroup")
        },
        "GET robot/group/detail" to { r ->
            val g = st.seed.groups.firstOrNull { it.userId == r.me.id && it.groupId.toString() == r.q("id") } ?: throw Fail(404, "组合不存在")
            ok to detail(r, st.monthsRange(r.qInt("months")), st.groupNav(g.members.map { st.robot(it.robot) to it.percent }), "robot", r.q("id"), "statisticsGroup")
        },
        // ---- compare symbols ----
        "GET compare/robot/list" to { r -> ok to st.compareList(r.me.id, "robot", r.q("robotId")) },
        "GET compare/product/list" to { r -> ok to st.compareList(r.me.id, "product", st.product(r.me, r.q("id")).id) },
        "GET compare/strategy/list" to { r ->
            val (p, s) = st.strategy(r.qInt("id"))
            if (r.q("productId").isNotEmpty() && r.q("productId") != p.id) throw Fail(404, "策略不属于该产品")
            ok to st.compareList(r.me.id, "strategy", s.strId.toString())
        },
        "POST compare/robot/add" to { r -> saveCompare(r, "robot", r.s("relatedId")) },
        "POST compare/product/add" to { r -> saveCompare(r, "product", st.product(r.me, r.s("relatedId")).id) },
        "POST compare/strategy/add" to { r ->
            saveCompare(r, "strategy", st.strategy(r.s("relatedId").toIntOrNull() ?: throw Fail(400, "策略编号错误")).second.strId.toString())
        },
        // ---- products, strategies, trades ----
        "GET product/my" to { r ->
            ok to st.seed.products.filter { (r.me.shares[it.id] ?: 0.0) > 0 }.map { mapOf("id" to it.id, "name" to it.name, "productName" to it.productName) }
        },
        "GET product/info" to { r -> ok to productInfo(r.me, st.product(r.me, r.q("name"))) },
        "GET product/strategy" to { r -> val p = st.product(r.me, r.q("name")); ok to p.strategies.map { st.strategyJson(p, it, r.host) } },
        "GET product/statistics" to { r ->
            val p = st.product(r.me, r.q("productId"))
            val range = st.monthsRange(r.qInt("months"))
            val pos = st.positions(p)
            ok to detail(r, range, st.productNav(p), "product", p.id) + mapOf(
                "positionsDetailList" to range.map { mapOf("date" to dayOf(it), "percent" to st.round(pos[it])) },
                "productStrategies" to p.strategies.map { st.strategyJson(p, it, r.host) }
            )
        },
        "POST strategy/statistics" to { r ->
            val (p, s) = strategyOf(r)
            ok to detail(r, st.datesRange(r.s("startDate"), r.s("endDate")), st.strategyNav.getValue(s.strId), "strategy", s.strId.toString()) +
                ("productStrategies" to listOf(st.strategyJson(p, s, r.host)))
        },
        "POST strategy/trade" to { r ->
            val (_, s) = strategyOf(r)
            val range = st.datesRange(r.s("startDate"), r.s("endDate"))
            val list = st.trades(r.me).filter { it["strId"] == s.strId && it["dayIndex"] as Int in range }
                .sortedByDescending { it["dayIndex"] as Int }
            val (page, pages) = StubStore.page(list, r.i("page"), r.i("perPage"))
            ok to mapOf(
                "meta" to meta(list.size, pages, r.i("perPage"), r.i("page")),
                "orderList" to page.map { it - "dayIndex" - "strId" - "strname" - "pname" }
            )
        },
        "POST trade/history" to { r -> ok to history(r) },
        "GET trade/current" to { r ->
            ok to mapOf("orderList" to st.trades(r.me).filter { it["dayIndex"] == st.days.size - 1 }.map { it - "dayIndex" })
        },
        // ---- symbols and quotes ----
        "GET symbol/search" to { r ->
            val text = r.q("symbol").trim()
            if (text.isEmpty()) throw Fail(400, "请输入搜索内容")
            ok to mapOf("result" to st.seed.symbols.filter {
                it.code.contains(text, true) || it.symbol.contains(text, true) || it.name.contains(text)
            }.map { st.symbolJson(it, false) })
        },
        "GET symbol/statistics" to { r ->
            val s = st.symbol(r.q("symbol"))
            ok to st.symbolReturn(st.symbolBars.getValue(s.symbol).close, st.datesRange(r.q("start"), r.q("end")))
        },
        "GET symbol/kline" to { r ->
            val s = st.symbol(r.q("symbol"))
            val b = st.symbolBars.getValue(s.symbol)
            ok to mapOf("name" to s.name, "symbol" to s.symbol, "klineList" to st.datesRange(r.q("startDate"), r.q("endDate")).map {
                mapOf("date" to dayOf(it), "open" to st.round(b.open[it]), "high" to st.round(b.high[it]),
                    "low" to st.round(b.low[it]), "close" to st.round(b.close[it]))
            })
        },
        "POST quote" to { r -> ok to quote(r) },
        // ---- notices, messages, lives ----
        "GET notice/list" to { r ->
            val read = st.readNotices(r.me.id)
            val all = st.seed.notices.sortedBy { it.daysAgo }
            val (page, pages) = StubStore.page(all, r.qInt("page"), r.qInt("pageSize"))
            ok to mapOf("pagination" to pagination(all.size, pages, r.qInt("pageSize"), r.qInt("page")), "list" to page.map {
                mapOf("id" to it.id, "title" to it.title, "content" to it.content, "sendTime" to st.noticeDate(it), "status" to if (it.id in read) 1 else 0)
            })
        },
        "GET notice/detail" to { r ->
            val n = st.seed.notices.firstOrNull { it.id == r.q("id") } ?: throw Fail(404, "公告不存在")
            st.readNotices(r.me.id).add(n.id)
            ok to mapOf("title" to n.title, "content" to n.content, "sendTime" to st.noticeDate(n),
                "fileInfoList" to n.files.map { mapOf("originalName" to it.name, "path" to "${r.host}/files/${it.name}") })
        },
        "GET message/list" to { r ->
            val all = st.messages(r.me.id)
            val (page, pages) = StubStore.page(all, r.qInt("page"), r.qInt("pageSize"))
            st.readMessages.addAll(page)
            ok to mapOf("pagination" to pagination(all.size, pages, r.qInt("pageSize"), r.qInt("page")), "list" to page.map {
                mapOf("message" to it.message, "createTime" to st.days[st.dayIndex(it.daysAgo)].atTime(8, 0).format(st.time))
            })
        },
        "GET message/unread" to { r ->
            val read = st.readNotices(r.me.id)
            ok to mapOf("result" to mapOf(
                "unReadMsgCount" to st.messages(r.me.id).count { it !in st.readMessages },
                "unReadNoticeCount" to st.seed.notices.count { it.id !in read }
            ))
        },
        "POST live/list" to { r ->
            val all = st.seed.lives.sortedByDescending { st.liveStart(it) }
            val size = r.i("pageSize")
            val (page, pages) = StubStore.page(all, r.i("pageNum"), size)
            val now = LocalDateTime.now()
            ok to mapOf("totalCount" to all.size, "pageSize" to size, "totalPage" to pages, "currPage" to r.i("pageNum"), "list" to page.map {
                val start = st.liveStart(it)
                mapOf("id" to it.id, "title" to it.title, "img" to "${r.host}/img/${it.img}", "intro" to it.intro,
                    "startTime" to start.format(st.time), "createTime" to start.minusDays(7).format(st.time), "showCount" to it.showCount,
                    "likeCount" to it.likeCount, "moduleType" to it.moduleType,
                    "isOnLive" to (!now.isBefore(start) && now.isBefore(start.plusHours(it.hours.toLong()))))
            })
        },
    )

    private fun sendCode(account: String, type: Int, form: Regex, owner: SUser?, known: List<Int>, free: Int): Pair<String, Any?> {
        if (!account.matches(form)) throw Fail(400, "账号格式错误")
        if (type in known && owner == null) throw Fail(404, "该账号未注册")
        if (type == free && owner != null) throw Fail(409, "该账号已注册或已绑定")
        if (type !in known && type != free) throw Fail(400, "验证码类型错误")
        st.newCode(account, type)
        return "验证码已发送" to null
    }

    private fun bindWx(r: Req, user: SUser) {
        val openId = r.s("openId")
        if (openId.isEmpty()) return
        if (st.seed.users.any { it.openId == openId && it != user }) throw Fail(409, "该微信已绑定其他账号")
        user.openId = openId
        user.wxName = r.s("wechatNickName")
        if (r.s("wechatHeader").isNotEmpty()) user.headImg = r.s("wechatHeader")
    }

    private fun resetPwd(r: Req, user: SUser?, account: String): Pair<String, Any?> {
        if (user == null) throw Fail(404, "账号不存在")
        st.checkCode(account, 3, r.s("verificationCode"), true)
        user.pwd = r.s("pwd")
        st.sessions.values.removeIf { it == user.id }
        return "密码已重置" to null
    }

    private fun saveCompare(r: Req, kind: String, id: String): Pair<String, Any?> {
        val ids = r.body.getAsJsonArray("symbolIds")?.map { it.asString } ?: listOf()
        if (ids.any { st.symbol(it).id !in st.seed.compareSymbols }) throw Fail(400, "不支持的对比指数")
        st.setCompare(r.me.id, kind, id, ids)
        return "保存成功" to null
    }

    /** RobotDetail of one value series: statistics, the chosen compare symbols and the CSI 300 over the same days. */
    private fun detail(r: Req, range: IntRange, nav: DoubleArray, kind: String, id: String, key: String = "statistics") = mapOf(
        key to st.statistics(nav, range),
        "symbolList" to st.chosenSymbols(r.me.id, kind, id),
        "SHSZ300" to st.symbolReturn(st.symbolBars.getValue("SHSZ300 Index").close, range)
    )

    private fun strategyOf(r: Req): Pair<SProduct, SStrategy> {
        val (p, s) = st.strategy(r.i("strId"))
        st.product(r.me, p.id)
        if (r.s("productName") != p.productName || r.s("stockacc") != s.stockacc || r.i("strType") != s.strtype) throw Fail(404, "策略不存在")
        return p to s
    }

    private fun productInfo(u: SUser, p: SProduct): Map<String, Any> {
        val nav = st.productNav(p)
        val last = st.days.size - 1
        val today = st.days[last]
        fun since(date: LocalDate) = st.round(st.ret(nav, kotlin.math.max(0, st.days.indexOfLast { it.isBefore(date) })..last))
        val share = u.shares.getValue(p.id)
        val quarter = (today.monthValue - 1) / 3
        return mapOf(
            "userInfo" to mapOf("share" to share, "asset" to st.round(share * nav[last]), "updateTime" to dayOf(last)),
            "productInfo" to mapOf(
                "net" to st.round(nav[last]), "positionPct" to st.round(st.positions(p)[last]),
                "cumReturn30" to since(today.minusDays(30)), "cumReturn90" to since(today.minusDays(90)),
                "cumReturn180" to since(today.minusDays(180)), "todayReturn" to st.round(st.ret(nav, last - 1..last)),
                "cumReturnMonth" to since(today.withDayOfMonth(1)), "cumReturnSeason" to since(LocalDate.of(today.year, quarter * 3 + 1, 1)),
                "cumReturnYear" to since(today.withDayOfYear(1)), "quarterTxt" to "${today.year}年第${quarter + 1}季度", "yearTxt" to "${today.year}年"
            )
        )
    }

    /** Trade history of one symbol in one product: orders (paged), round-trip figures and each strategy's return. */
    private fun history(r: Req): Map<String, Any> {
        val symbol = st.symbol(r.s("symbol")).symbol
        val p = st.product(r.me, r.s("productName"))
        val range = st.datesRange(r.s("startDate"), r.s("endDate"))
        val strId = r.s("strId")
        val inProduct = st.trades(r.me).filter { it["productName"] == p.productName && it["symbol"] == symbol }
        val list = inProduct.filter { (strId.isEmpty() || it["strId"].toString() == strId) && it["dayIndex"] as Int in range }
            .sortedBy { it["dayIndex"] as Int }
        val rounds = mutableListOf<Pair<Double, Int>>()
        list.groupBy { it["strId"] }.values.forEach { orders ->
            var open: Map<String, Any>? = null
            for (o in orders) {
                if (o["openclose"] == 0) open = o
                else open?.let {
                    rounds.add(((o["avgprice"] as String).toDouble() / (it["avgprice"] as String).toDouble() - 1) to
                        (st.days[o["dayIndex"] as Int].toEpochDay() - st.days[it["dayIndex"] as Int].toEpochDay()).toInt())
                    open = null
                }
            }
        }
        val (page, pages) = StubStore.page(list.reversed(), r.i("page"), r.i("perPage"))
        return mapOf(
            "openCount" to list.count { it["openclose"] == 0 }, "closeCount" to list.count { it["openclose"] == 1 },
            "winRate" to st.round(if (rounds.isEmpty()) 0.0 else rounds.count { it.first > 0 }.toDouble() / rounds.size),
            "holdDays" to if (rounds.isEmpty()) 0.0 else rounds.map { it.second }.average(),
            "totalReturn" to st.round(rounds.fold(1.0) { acc, it -> acc * (1 + it.first) } - 1),
            "orderList" to page.map { it - "dayIndex" },
            "strategyStatisticsList" to p.strategies.filter { s -> inProduct.any { it["strId"] == s.strId } }.map {
                mapOf("strId" to it.strId, "strname" to it.name, "stockacc" to it.stockacc, "strtype" to it.strtype,
                    "rangeReturn" to st.round(st.ret(st.strategyNav.getValue(it.strId), range)))
            },
            "meta" to meta(list.size, pages, r.i("perPage"), r.i("page"))
        )
    }

    /** Quote server answer: `count` daily bars up to time1, as rows [time, open, high, low, close, volume] after a header row. */
    private fun quote(r: Req): Map<String, Any> {
        val data = r.body.getAsJsonObject("data") ?: throw Fail(400, "缺少 data")
        fun field(name: String) = data.get(name)?.asString ?: throw Fail(400, "缺少 $name")
        val s = st.symbol(field("code"))
        val count = field("count").toIntOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "count 错误")
        val end = st.indexOf(LocalDate.parse(field("time1").substringBefore(' '), DateTimeFormatter.ofPattern("yyyy-M-d")))
        val b = st.symbolBars.getValue(s.symbol)
        val rows = (kotlin.math.max(0, end - count + 1)..end).map {
            listOf("${st.days[it].year}-${st.days[it].monthValue}-${st.days[it].dayOfMonth} 0:0:0", st.round(b.open[it]), st.round(b.high[it]),
                st.round(b.low[it]), st.round(b.close[it]), (b.close[it] * 1000).toLong() % 90000 + 10000)
        }
        val now = LocalDateTime.now()
        return mapOf(
            "status" to 0, "msg" to ok, "servertime" to "${now.year}-${now.monthValue}-${now.dayOfMonth} ${now.hour}:${now.minute}:${now.second}",
            "reqtype" to r.i("reqtype"), "reqid" to r.i("reqid"),
            "data" to mapOf("market" to s.market, "code" to s.code, "kline" to listOf(listOf("time", "open", "high", "low", "close", "volume")) + rows)
        )
    }

    private fun pagination(total: Int, pages: Int, size: Int, page: Int) =
        mapOf("total" to total, "totalPage" to pages, "pageSize" to size, "pageNum" to page)

    private fun meta(total: Int, pages: Int, size: Int, page: Int) =
        mapOf("pagination" to mapOf("total" to total, "totalPage" to pages, "perPage" to size, "currentPage" to page))

    companion object {
        /** Paths answered without a session: the ones that make one, and what the app reads before logging in. */
        val OPEN = setOf(
            "code/sms", "code/email", "code/check/register", "code/check/reset", "user/register", "user/login", "user/login/code",
            "user/wechat/login", "user/password/reset", "user/password/reset/email", "static/address", "service/contact", "version"
        )
    }
}
