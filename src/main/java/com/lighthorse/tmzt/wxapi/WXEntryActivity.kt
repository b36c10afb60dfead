package com.lighthorse.tmzt.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.common.AppHelper
import cn.taldetix.pegasusinvest.data.util.ServerManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers a SendAuth request by starting <package>.wxapi.WXEntryActivity. An authorised
 * answer is handed on as the local broadcast "wechat_oauthed" with the auth code in "data", which
 * LoginActivity and UserProfileFragment listen for; any other answer just closes this screen.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, ServerManager.wxAppId, false)
        // When the intent cannot be handled, no callback follows, so the screen closes at once
        // instead of staying empty.
        if (wxApi?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest intent before it is handled.
        setIntent(intent)
        if (wxApi?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq?) {
        // Requests started from WeChat are not served here; the screen just closes.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Cancelled or denied logins and other response types send nothing and only close.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && resp.code != null) {
            val intent = Intent("wechat_oauthed")
            intent.putExtra("data", resp.code)
            AppHelper.sendLocalBroadcast(this, intent)
        }
        finish()
    }
}
