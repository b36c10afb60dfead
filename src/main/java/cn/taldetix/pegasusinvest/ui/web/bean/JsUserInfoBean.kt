/*
 * Groups user and session details as nullable strings that are all null by default, plus a login
 * flag.
 */
package cn.taldetix.pegasusinvest.ui.web.bean

class JsUserInfoBean {
    var theme: String? = null
    var userId: String? = null
    var clientId: String? = null
    var nickName: String? = null
    var fundAccount: String? = null
    var language: String? = null
    var mobile: String? = null
    /**
     * Starts false, so a freshly created instance reads as not logged in.
     */
    var isLogin: Boolean = false
    var sessionCode: String? = null
    var orgCode: String? = null
    var opStation: String? = null
}
