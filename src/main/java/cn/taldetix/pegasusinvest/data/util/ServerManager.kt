package cn.taldetix.pegasusinvest.data.util

import android.net.Uri
import cn.taldetix.pegasusinvest.data.model.ProtocolResponse
import cn.taldetix.pegasusinvest.data.model.StaticAddress

/**
 * The app's server settings and the addresses it caches from the server (queryStaticAddress).
 * The settings are plain vars so a build, a start script or a test can change them.
 */
object ServerManager {

    /** Base URL of the business server (the stand-in on this machine unless set otherwise). */
    var serverPath: String = "http://127.0.0.1:8765/"

    /** Master switch for server calls: off, every request answers code 1000 without the network. */
    @get:JvmName("remoteEnable")
    var isRemoteEnable: Boolean = true

    /** Whether the group-statistics request carries the groupId. */
    var isGroupStatisticSendId: Boolean = true

    var isDebugOn: Boolean = false
    var skipLogin: Boolean = false
    var testData: Boolean = false
    var fuzzySearchEnable: Boolean = true
    var customStyleEnable: Boolean = true
    var recalculateCoordinate: Boolean = true
    var crossLineDismissActionUp: Boolean = false

    /** A session token to start with instead of the stored one (empty: none). */
    @get:JvmName("tmpSessionValue")
    var tmpSession: String = ""

    /** WeChat open-platform credentials of the app. */
    @get:JvmName("wxAppIdValue")
    var wxAppId: String = ""
    var wxSecretId: String = ""

    /** Addresses from queryStaticAddress, cached after the first successful call. */
    var staticAddress: StaticAddress? = null

    /**
     * The property getter's JVM name is remoteEnable so it does not clash with this method's
     * signature.
     */
    fun isRemoteEnable(): Boolean = isRemoteEnable

    /**
     * Same for wxAppId, tmpSession and privacyUrl: their getters are renamed to avoid clashing
     * with these methods.
     */
    fun getWxAppId(): String = wxAppId

    fun isSkipLogin(): Boolean = skipLogin

    fun getTmpSession(): String = tmpSession

    fun useTestData(): Boolean = testData

    fun isFuzzySearchEnable(): Boolean = fuzzySearchEnable

    fun isCustomStyleEnable(): Boolean = customStyleEnable

    fun isRecalculateCoordinate(): Boolean = recalculateCoordinate

    fun isCrossLineDismissActionUp(): Boolean = crossLineDismissActionUp

    /**
     * Empty until queryStaticAddress has filled staticAddress.
     */
    fun getLiveH5Url(): String = staticAddress?.livePage ?: ""

    /** The live-class page for one class, for the given user. */
    fun getLiveDetailPath(id: Int, mobile: String): String =
        Uri.parse(staticAddress?.liveUrl ?: "").buildUpon()
            .appendQueryParameter("id", id.toString())
            .appendQueryParameter("mobile", mobile)
            .build().toString()

    @get:JvmName("privacyUrlValue")
    val privacyUrl: String
        get() = staticAddress?.registerAgreement?.privacyAgreementUrl ?: ""

    fun getPrivacyUrl(): String = privacyUrl

    /**
     * An empty string, never null, while nothing is cached; the same holds for the other URLs
     * here.
     */
    val registerProtocolUrl: String
        get() = staticAddress?.registerAgreement?.h5Url ?: ""

    val authProtocolUrl: String
        get() = staticAddress?.registerAgreement?.authH5Url ?: ""

    /**
     * A missing list, no cached addresses or an index out of range all give null.
     */
    fun getRegisterProtocol(index: Int): ProtocolResponse? = staticAddress?.protocolList?.getOrNull(index)
}
