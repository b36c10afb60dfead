/*
 * Declares one suspend operation for each server feature: compare indexes, trades, products, robot
 * groups, messages, notices, the live list, quotes, account and verification. Callers run them
 * from a coroutine. Each takes plain values (ids, names, page numbers, dates, a file), and the
 * implementation turns them into request bodies and query parameters.
 */
package app.network.api

import cn.taldetix.pegasusinvest.data.model.ComposeMember
import cn.taldetix.pegasusinvest.data.util.ResultBean
import java.io.File

/**
 * The app's API helper: one call per server request, each answering a ResultBean
 * ({code, message, result}) instead of throwing. Implemented by ApiHelperImpl; the view models
 * get it from ViewModelFactory.
 */
interface ApiHelper {

    /**
     * The three adds share one shape: an owner id and symbol ids as texts. They differ in what
     * owns the comparison: a strategy, a product or a robot.
     */
    suspend fun addStrategyCompareSymbol(relatedId: String, symbolIds: MutableList<String>): ResultBean

    suspend fun addProductCompareSymbol(relatedId: String, symbolIds: MutableList<String>): ResultBean

    suspend fun addCompareSymbol(relatedId: String, symbolIds: MutableList<String>): ResultBean

    /**
     * The matching reads: a product by its id, a strategy by its id plus its product's id, and a
     * robot by robotId.
     */
    suspend fun queryProductCompareSymbol(id: String): ResultBean

    suspend fun queryStrategyCompareSymbol(id: String, productId: String): ResultBean

    suspend fun queryCompareSymbol(robotId: String): ResultBean

    suspend fun queryCurrentTrade(): ResultBean

    suspend fun queryMyProduct(): ResultBean

    suspend fun deleteRobotGroup(groupId: String): ResultBean

    /**
     * Renames the group and replaces its members in one call. deleteRobotGroup needs only the
     * group id.
     */
    suspend fun updateRobotGroup(groupId: String, groupName: String, members: List<ComposeMember>): ResultBean

    suspend fun getRobotGroupList(): ResultBean

    suspend fun getRobotList(): ResultBean

    suspend fun queryProductInfo(name: String): ResultBean

    suspend fun queryUnReadMessage(): ResultBean

    /**
     * Paged lists take a page number and a page size. queryLiveList calls them pageNum and
     * pageSize.
     */
    suspend fun queryMessage(page: Int, pageSize: Int): ResultBean

    suspend fun queryLiveList(pageNum: Int, pageSize: Int): ResultBean

    suspend fun queryNoticeList(page: Int, pageSize: Int): ResultBean

    suspend fun queryNoticeDetail(id: String): ResultBean

    suspend fun getRobotDetail(id: String, months: Int): ResultBean

    suspend fun queryStaticAddress(): ResultBean

    /**
     * Overload of getGroupStatistics that takes a member list, a month count and a group id,
     * beside the id-and-months form below.
     */
    suspend fun getGroupStatistics(robotGroupList: List<ComposeMember>, monthsNum: Int, groupId: String): ResultBean

    suspend fun queryProductStrategy(name: String): ResultBean

    suspend fun getGroupStatistics(id: String, months: Int): ResultBean

    suspend fun getCustomerServiceInfo(): ResultBean

    suspend fun queryProductStatistics(productId: String, months: Int): ResultBean

    /**
     * Strategy queries are keyed by product name, stock account, strategy type, strategy id and a
     * date range. strId is a String here but an Int in queryStrategyTradeDetail, which also pages
     * with page and perPage.
     */
    suspend fun queryStrategyStatistics(
        productName: String, stockacc: String, strType: Int, strId: String, startDate: String, endDate: String
    ): ResultBean

    suspend fun queryStrategyTradeDetail(
        productName: String, stockacc: String, strType: Int, strId: Int, startDate: String, endDate: String,
        page: Int, perPage: Int
    ): ResultBean

    suspend fun queryTradeHistory(
        productId: String, stockacc: String, strId: String, start: String, end: String, pageNum: Int, pageSize: Int
    ): ResultBean

    suspend fun querySymbolStatistics(symbol: String, start: String, end: String): ResultBean

    suspend fun queryKLine(symbol: String, startDate: String, endDate: String): ResultBean

    suspend fun searchStock(symbol: String): ResultBean

    /**
     * Takes no arguments, although the service's version request carries a type, so the
     * implementation supplies that value.
     */
    suspend fun getVersion(): ResultBean

    suspend fun sendSmsCode(mobile: String, type: Int): ResultBean

    suspend fun sendEmailCode(email: String, type: Int): ResultBean

    /**
     * register, login and thirdPartyLogin carry the device number and name plus the WeChat openId,
     * nickname and header. codeLogin carries the device but no WeChat fields.
     */
    suspend fun register(
        mobile: String, verificationCode: String, deviceNo: String, pwd: String, deviceName: String,
        openId: String, wechatNickName: String, wechatHeader: String
    ): ResultBean

    suspend fun login(
        mobile: String, pwd: String, deviceNo: String, deviceName: String,
        openId: String, wechatNickName: String, wechatHeader: String
    ): ResultBean

    suspend fun getUserInfo(): ResultBean

    suspend fun logout(): ResultBean

    suspend fun checkRegisterCode(mobile: String, verificationCode: String): ResultBean

    suspend fun updatePwd(oldPwd: String, newPwd: String): ResultBean

    suspend fun updateEmail(email: String, verificationCode: String): ResultBean

    suspend fun bindWeChat(openId: String, wechatNickName: String, wechatHeader: String): ResultBean

    suspend fun thirdPartyLogin(
        openId: String, wechatNickName: String, wechatHeader: String, mobile: String, deviceNo: String, deviceName: String
    ): ResultBean

    suspend fun uploadFile(file: File): ResultBean

    /**
     * The isEmail flag says how account is meant. resetPwd and resetPwdByEmail are the two
     * matching resets.
     */
    suspend fun checkResetPwdCode(account: String, verificationCode: String, isEmail: Boolean): ResultBean

    suspend fun codeLogin(mobile: String, verificationCode: String, deviceNo: String, deviceName: String): ResultBean

    suspend fun resetPwd(mobile: String, verificationCode: String, pwd: String): ResultBean

    suspend fun resetPwdByEmail(email: String, verificationCode: String, pwd: String): ResultBean

    suspend fun auth(authImgIds: Array<String>, authNumber: String, name: String, socialAccount: String): ResultBean
}
