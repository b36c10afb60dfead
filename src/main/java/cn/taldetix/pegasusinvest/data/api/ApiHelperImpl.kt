/*
 * Turns each ApiHelper call into one ApiService call and wraps the answer as a ResultBean. Methods
 * that send a body first copy their arguments into a JSONObject, some ids passed through
 * RequestParams.parseId. createJsonBody then sends it as application/json, while query methods
 * pass their arguments straight to ApiService. Every call goes through handleRequest, which reads
 * ServerManager.isRemoteEnable and turns timeouts, I/O errors and other exceptions into ResultBean
 * codes instead of throwing, with cancellation as the one exception that still propagates. The
 * only other shared state is ServerManager.isGroupStatisticSendId, read by getGroupStatistics.
 */
package cn.taldetix.pegasusinvest.data.api

import app.network.api.ApiService
import app.network.api.ApiHelper
import app.core.data.network.api.RequestParams
import cn.taldetix.pegasusinvest.data.model.ComposeMember
import cn.taldetix.pegasusinvest.data.util.ResultBean
import cn.taldetix.pegasusinvest.data.util.ServerManager
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 *
 * api helper 实现类
 *
 */
class ApiHelperImpl(private val apiService: ApiService) : ApiHelper {

    /**
     * OkHttp encodes the string as UTF-8 and tags it with the JSON media type; every JSON-bodied
     * method here ends in this helper.
     */
    private fun createJsonBody(json: String): RequestBody =
        json.toRequestBody("application/json".toMediaTypeOrNull())

    /**
     * 添加对比股票
     */
    override suspend fun addStrategyCompareSymbol(
        relatedId: String,
        symbolIds: MutableList<String>
    ): ResultBean {
        val json = JSONObject()
        json.put("relatedId", relatedId)
        val array = JSONArray()
        for (item in symbolIds) {
            // Each id is replaced by whatever RequestParams.parseId returns before it enters the
            // array, keeping the caller's order; an empty symbolIds list still sends "symbolIds":
            // [].
            array.put(RequestParams.parseId(item))
        }
        json.put("symbolIds", array)
        // json.toString() runs inside the lambda, so when requests are switched off in
        // handleRequest the body is never built and the endpoint is never called.
        return handleRequest("") { apiService.addStrategyCompareSymbol(createJsonBody(json.toString())) }
    }

    /**
     * 添加对比股票
     */
    override suspend fun addProductCompareSymbol(
        relatedId: String,
        symbolIds: MutableList<String>
    ): ResultBean {
        val json = JSONObject()
        // relatedId is put as the raw string, unlike the symbol ids, which go through parseId; the
        // body has the same shape as the strategy and plain compare variants.
        json.put("relatedId", relatedId)
        val array = JSONArray()
        for (item in symbolIds) {
            array.put(RequestParams.parseId(item))
        }
        json.put("symbolIds", array)
        return handleRequest("") { apiService.addProductCompareSymbol(createJsonBody(json.toString())) }
    }

    /**
     * 添加对比股票
     */
    override suspend fun addCompareSymbol(
        relatedId: String,
        symbolIds: MutableList<String>
    ): ResultBean {
        val json = JSONObject()
        json.put("relatedId", relatedId)
        val array = JSONArray()
        for (item in symbolIds) {
            array.put(RequestParams.parseId(item))
        }
        json.put("symbolIds", array)
        return handleRequest("") { apiService.addCompareSymbol(createJsonBody(json.toString())) }
    }

    /**
     * 查询对比股票
     */
    override suspend fun queryProductCompareSymbol(id: String): ResultBean = handleRequest(
        ""
    ) {
        apiService.queryProductCompareSymbol(id)
    }

    /**
     * 查询对比股票
     */
    override suspend fun queryStrategyCompareSymbol(id: String, productId: String): ResultBean =
        handleRequest("") {
            apiService.queryStrategyCompareSymbol(id, productId)
        }

    /**
     * The same wrapper applies here: when requests are off this returns code 1000, and failures
     * come back as codes 222, 111 or 333 instead of being thrown; a cancellation is rethrown.
     */
    override suspend fun queryCompareSymbol(robotId: String) = handleRequest("") {
        apiService.queryCompareSymbol(robotId)
    }

    /**
     * 查询当前委托
     */
    override suspend fun queryCurrentTrade(): ResultBean = handleRequest("") {
        apiService.queryCurrentTrade()
    }

    /**
     * 查询我的产品
     */
    override suspend fun queryMyProduct(): ResultBean = handleRequest("") {
        apiService.queryMyProduct()
    }

    /**
     * 删除机器人组
     */
    override suspend fun deleteRobotGroup(groupId: String): ResultBean {
        val json = JSONObject()
        // Here groupId goes through parseId, while updateRobotGroup below puts its groupId
        // unchanged.
        json.put("groupId", RequestParams.parseId(groupId))
        return handleRequest("") { apiService.deleteRobotGroup(createJsonBody(json.toString())) }
    }

    /**
     * 更新机器人组
     */
    override suspend fun updateRobotGroup(
        groupId: String,
        groupName: String,
        members: List<ComposeMember>
    ): ResultBean {
        val json = JSONObject()
        json.put("groupId", groupId)
        json.put("groupName", groupName)
        val array = JSONArray()
        // Each member becomes an object with robotId taken from it.id and percent, in list order;
        // getGroupStatistics reads it.robotId for the same key instead.
        members.forEach {
            val item = JSONObject()
            item.put("robotId", it.id)
            item.put("percent", it.percent)
            array.put(item)
        }
        json.put("robotGroupList", array)
        return handleRequest("") { apiService.updateRobotGroup(createJsonBody(json.toString())) }
    }

    override suspend fun getRobotGroupList() = handleRequest("") { apiService.getRobotGroupList() }

    override suspend fun getRobotList() = handleRequest("") { apiService.getRobotList() }

    override suspend fun queryProductInfo(name: String) =
        handleRequest("") { apiService.queryProductInfo(name) }

    /**
     * 查询消息未接消息
     */
    override suspend fun queryUnReadMessage() = handleRequest("") { apiService.queryUnReadMessage() }

    /**
     * 查询消息列表
     */
    override suspend fun queryMessage(page: Int, pageSize: Int) =
        handleRequest("") { apiService.queryMessage(page, pageSize) }

    /**
     * 查询直播列表
     */
    override suspend fun queryLiveList(pageNum: Int, pageSize: Int): ResultBean {
        // Paging for the live list travels in a JSON body, whereas queryMessage and
        // queryNoticeList pass page and size as plain arguments.
        val json = JSONObject()
        json.put("pageNum", pageNum)
        json.put("pageSize", pageSize)
        return handleRequest("") { apiService.queryLiveList(createJsonBody(json.toString())) }
    }

    /**
     * 查询公告列表
     */
    override suspend fun queryNoticeList(page: Int, pageSize: Int) =
        handleRequest("") { apiService.queryNoticeList(page, pageSize) }

    /**
     * 查询公告详情
     */
    override suspend fun queryNoticeDetail(id: String) =
        handleRequest("") { apiService.queryNoticeDetail(id) }

    /**
     * 获取机器人详情
     */
    override suspend fun getRobotDetail(id: String, months: Int) =
        handleRequest("") { apiService.getRobotDetail(id, months) }

    /**
     * 查询静态数据服务地址
     */
    override suspend fun queryStaticAddress() =
        handleRequest("") { apiService.queryStaticAddress() }

    /**
     * 获取机器人组合统计
     */
    override suspend fun getGroupStatistics(
        robotGroupList: List<ComposeMember>,
        monthsNum: Int,
        groupId: String
    ): ResultBean {
        val json = JSONObject()
        json.put("monthsNum", monthsNum)
        // groupId is added only when the ServerManager flag is set. Example: monthsNum 6, one
        // member with robotId "r1" and percent 50, flag off gives
        // {"monthsNum":6,"robotPercentList":[{"robotId":"r1","percent":50}]}.
        if (ServerManager.isGroupStatisticSendId) {
            json.put("groupId", groupId)
        }
        val array = JSONArray()
        robotGroupList.forEach {
            val item = JSONObject()
            item.put("robotId", it.robotId)
            item.put("percent", it.percent)
            array.put(item)
        }
        json.put("robotPercentList", array)
        return handleRequest("") { apiService.getRobotGroupStatistics(createJsonBody(json.toString())) }
    }

    override suspend fun queryProductStrategy(name: String) =
        handleRequest("") { apiService.selectStrategyByProductName(name) }

    /**
     * 获取机器人组统计
     */
    override suspend fun getGroupStatistics(id: String, months: Int) =
        handleRequest("") { apiService.getGroupStatistics(id, months) }

    /**
     * 联系我们
     */
    override suspend fun getCustomerServiceInfo() =
        handleRequest("") { apiService.getContactUs() }


    /**
     * 查询产品统计
     */
    override suspend fun queryProductStatistics(productId: String, months: Int) =
        handleRequest("") { apiService.getProductStatistics(productId, months) }

    /**
     * Puts the six filters into one JSON body; only strId goes through parseId, and the dates are
     * sent as the given strings without parsing.
     */
    override suspend fun queryStrategyStatistics(
        productName: String,
        stockacc: String,
        strType: Int,
        strId: String,
        startDate: String,
        endDate: String
    ): ResultBean {
        val json = JSONObject()
        json.put("productName", productName)
        json.put("stockacc", stockacc)
        json.put("strType", strType)
        json.put("strId", RequestParams.parseId(strId))
        json.put("startDate", startDate)
        json.put("endDate", endDate)
        return handleRequest("") {
            apiService.getStrategyStatistics(createJsonBody(json.toString()))
        }
    }

    /**
     * strId arrives as an Int here and is put directly, and page and perPage are added for paging
     * on top of the statistics filters.
     */
    override suspend fun queryStrategyTradeDetail(
        productName: String,
        stockacc: String,
        strType: Int,
        strId: Int,
        startDate: String,
        endDate: String,
        page: Int,
        perPage: Int
    ): ResultBean {
        val json = JSONObject()
        json.put("productName", productName)
        json.put("stockacc", stockacc)
        json.put("strType", strType)
        json.put("strId", strId)
        json.put("startDate", startDate)
        json.put("endDate", endDate)
        json.put("page", page)
        json.put("perPage", perPage)
        return handleRequest("") {
            apiService.queryStrategyTradeDetail(createJsonBody(json.toString()))
        }
    }

    /**
     * 统一处理请求：远程接口关闭时直接返回，异常转换为对应错误码
     */
    suspend fun handleRequest(which: String, action: suspend () -> Any): ResultBean =
        try {
            // The switch is checked before action runs, so a disabled remote never touches the
            // network and returns code 1000 with the fixed message and null data.
            if (!ServerManager.isRemoteEnable) {
                ResultBean(1000, "接口请求已屏蔽", null)
            } else {
                // If the action returns something other than a ResultBean, the cast throws
                // ClassCastException, which falls through to the generic branch and becomes code
                // 333.
                action() as ResultBean
            }
        } catch (e: TimeoutException) {
            // The message is only the code as text, "222". This branch sees only
            // java.util.concurrent.TimeoutException; a socket timeout is an IOException and lands
            // in the next branch.
            ResultBean(222, 222.toString(), null)
        } catch (e: IOException) {
            // Any IOException, including SocketTimeoutException and connection failures, becomes
            // code 111 with message "111".
            ResultBean(111, 111.toString(), null)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; it must stay above the catch-all,
            // or a cancelled call would be reported as code 333 instead of stopping.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes code 333, with e.toString() (class name plus message) as
            // the message.
            ResultBean(333, e.toString(), null)
        }

    /**
     * 查询历史成交
     */
    override suspend fun queryTradeHistory(
        productId: String,
        stockacc: String,
        strId: String,
        start: String,
        end: String,
        pageNum: Int,
        pageSize: Int
    ): ResultBean {
        // Builds the same kind of paged body as queryStrategyTradeDetail, with pageNum sent under
        // "page" and pageSize under "perPage"; strId is put as given, without parseId.
        val json = JSONObject()
        json.put("symbol", productId)
        json.put("productName", stockacc)
        json.put("strId", strId)
        json.put("startDate", start)
        json.put("endDate", end)
        json.put("page", pageNum)
        json.put("perPage", pageSize)
        return handleRequest("") {
            apiService.queryTradeHistory(createJsonBody(json.toString()))
        }
    }


    /**
     *  查询某只股票的历史收益
     */
    override suspend fun querySymbolStatistics(symbol: String, start: String, end: String) =
        handleRequest("") { apiService.querySymbolStatistics(symbol, start, end) }

    /**
     * 查询K线
     */
    override suspend fun queryKLine(symbol: String, startDate: String, endDate: String) =
        handleRequest("") { apiService.queryKLine(symbol, startDate, endDate) }

    /**
     * 搜索股票
     */
    override suspend fun searchStock(symbol: String) =
        handleRequest("") { apiService.searchSymbol(symbol) }

    /**
     * 版本更新
     */
    override suspend fun getVersion() = handleRequest("") { apiService.getVersion("1") }

    /**
     * 发送短信验证码
     */
    override suspend fun sendSmsCode(mobile: String, type: Int): ResultBean {
        // type is put as a number; the SMS and email code senders differ only in the contact key
        // and the endpoint.
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("type", type)
        return handleRequest("") { apiService.sendSmsCode(createJsonBody(json.toString())) }
    }

    /**
     * 发送邮箱验证码
     */
    override suspend fun sendEmailCode(email: String, type: Int): ResultBean {
        val json = JSONObject()
        json.put("email", email)
        json.put("type", type)
        return handleRequest("") { apiService.sendEmailCode(createJsonBody(json.toString())) }
    }

    /**
     * 注册
     */
    override suspend fun register(
        mobile: String,
        verificationCode: String,
        deviceNo: String,
        pwd: String,
        deviceName: String,
        openId: String,
        wechatNickName: String,
        wechatHeader: String
    ): ResultBean {
        // All eight fields are always put, so empty WeChat values are sent as empty strings rather
        // than left out.
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("verificationCode", verificationCode)
        json.put("deviceNo", deviceNo)
        json.put("deviceName", deviceName)
        json.put("pwd", pwd)
        json.put("openId", openId)
        json.put("wechatNickName", wechatNickName)
        json.put("wechatHeader", wechatHeader)
        return handleRequest("") {
            apiService.register(createJsonBody(json.toString()))
        }
    }


    /**
     * 登录
     */
    override suspend fun login(
        mobile: String,
        pwd: String,
        deviceNo: String,
        deviceName: String,
        openId: String,
        wechatNickName: String,
        wechatHeader: String
    ): ResultBean {
        // Same fields as register without verificationCode; the password goes into the body as
        // given.
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("deviceNo", deviceNo)
        json.put("deviceName", deviceName)
        json.put("pwd", pwd)
        json.put("openId", openId)
        json.put("wechatNickName", wechatNickName)
        json.put("wechatHeader", wechatHeader)
        return handleRequest("") { apiService.login(createJsonBody(json.toString())) }
    }

    override suspend fun getUserInfo() = handleRequest("") { apiService.getUserInfo() }

    override suspend fun logout() = handleRequest("") { apiService.logout() }

    /**
     * Sends the mobile and code pair to the endpoint; the outcome is only in the returned
     * ResultBean.
     */
    override suspend fun checkRegisterCode(mobile: String, verificationCode: String): ResultBean {
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("verificationCode", verificationCode)
        return handleRequest("") { apiService.checkRegisterCode(createJsonBody(json.toString())) }
    }

    override suspend fun updatePwd(oldPwd: String, newPwd: String): ResultBean {
        val json = JSONObject()
        json.put("oldPwd", oldPwd)
        json.put("newPwd", newPwd)
        return handleRequest("") { apiService.updatePwd(createJsonBody(json.toString())) }
    }

    /**
     * Pairs the new email with the verification code in one body.
     */
    override suspend fun updateEmail(email: String, verificationCode: String): ResultBean {
        val json = JSONObject()
        json.put("email", email)
        json.put("verificationCode", verificationCode)
        return handleRequest("") { apiService.updateEmail(createJsonBody(json.toString())) }
    }

    /**
     * Sends only the three WeChat fields; the endpoint decides which account to bind them to.
     */
    override suspend fun bindWeChat(
        openId: String,
        wechatNickName: String,
        wechatHeader: String
    ): ResultBean {
        val json = JSONObject()
        json.put("openId", openId)
        json.put("wechatNickName", wechatNickName)
        json.put("wechatHeader", wechatHeader)
        return handleRequest("") { apiService.bindWeChat(createJsonBody(json.toString())) }
    }

    /**
     * run makes the JSONObject the receiver, so each put fills it and this.toString() inside the
     * lambda serializes that same object; the value of run is the ResultBean from handleRequest.
     */
    override suspend fun thirdPartyLogin(
        openId: String,
        wechatNickName: String,
        wechatHeader: String,
        mobile: String,
        deviceNo: String,
        deviceName: String
    ) = JSONObject().run {
        put("openId", openId)
        put("wechatNickName", wechatNickName)
        put("wechatHeader", wechatHeader)
        put("mobile", mobile)
        put("deviceNo", deviceNo)
        put("deviceName", deviceName)
        handleRequest("") { apiService.thirdPartyLogin(createJsonBody(this.toString())) }
    }


    override suspend fun uploadFile(file: File): ResultBean {

        return handleRequest("") {
            // Building the part happens inside handleRequest, so failures here also come back as
            // result codes. URLDecoder turns '+' into a space and decodes %XX escapes, and a
            // malformed escape throws IllegalArgumentException, which becomes code 333.
            val requestBody = file.asRequestBody("image/jpg".toMediaTypeOrNull())
            val fileName = URLDecoder.decode(file.name, "UTF-8")
            // The part is named "file", carries the decoded file name, and is labelled image/jpg
            // whatever the file really is.
            val partBody = MultipartBody.Part.createFormData("file", fileName, requestBody)
            val map = HashMap<String, String>()
            val builder = MultipartBody.Builder()
            builder.addPart(partBody)
            map.map { builder.addFormDataPart(it.key, it.value) }
            apiService.uploadFile(builder.build())
        }
    }

    /**
     * The same code check serves both channels: isEmail picks whether account is sent under
     * "email" or "mobile", and only one of the two keys is ever present.
     */
    override suspend fun checkResetPwdCode(
        account: String,
        verificationCode: String,
        isEmail: Boolean
    ): ResultBean {
        val json = JSONObject()
        if (isEmail) json.put("email", account)
        else json.put("mobile", account)
        json.put("verificationCode", verificationCode)
        return handleRequest("") { apiService.checkResetPwdCode(createJsonBody(json.toString())) }
    }

    /**
     * Logs in with an SMS code instead of a password and sends the same device fields as login.
     */
    override suspend fun codeLogin(
        mobile: String,
        verificationCode: String,
        deviceNo: String,
        deviceName: String
    ): ResultBean {
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("verificationCode", verificationCode)
        json.put("deviceNo", deviceNo)
        json.put("deviceName", deviceName)
        return handleRequest("") { apiService.codeLogin(createJsonBody(json.toString())) }
    }

    override suspend fun resetPwd(
        mobile: String,
        verificationCode: String,
        pwd: String
    ): ResultBean {
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("verificationCode", verificationCode)
        json.put("pwd", pwd)
        return handleRequest("") { apiService.resetPwd(createJsonBody(json.toString())) }
    }

    /**
     * Email counterpart of resetPwd: the same three-field body with the address under "email".
     */
    override suspend fun resetPwdByEmail(
        email: String,
        verificationCode: String,
        pwd: String
    ): ResultBean {
        val json = JSONObject()
        json.put("email", email)
        json.put("verificationCode", verificationCode)
        json.put("pwd", pwd)
        return handleRequest("") { apiService.resetPwdByEmail(createJsonBody(json.toString())) }
    }

    override suspend fun auth(
        authImgIds: Array<String>,
        authNumber: String,
        name: String,
        socialAccount: String
    ): ResultBean {
        val json = JSONObject()
        val array = JSONArray()
        // Image ids are put as plain strings in their given order, without parseId.
        authImgIds.forEach {
            array.put(it)
        }
        json.put("authImgIds", array)
        json.put("authNumber", authNumber)
        json.put("name", name)
        // parseInt runs before handleRequest, so a non-numeric socialAccount throws
        // NumberFormatException to the caller instead of becoming code 333; "2" becomes authType
        // 2.
        json.put("authType", Integer.parseInt(socialAccount))
        return handleRequest("") { apiService.auth(createJsonBody(json.toString())) }
    }

}
