package app.web.handlers

import app.common.AppLogger
import cn.taldetix.pegasusinvest.jsbridge.BridgeHandler
import cn.taldetix.pegasusinvest.jsbridge.CallBackFunction
import cn.taldetix.pegasusinvest.ui.web.WebActivity

/**
 * 处理来自Js的命名/消息 --data to JsMessageHandler
 */
class WebActivityBridgeHandler(val activity: WebActivity) : BridgeHandler {

    /**
     * The raw JS message and its callback go to commandHandler. If commandHandler is null, both
     * are dropped.
     */
    override fun handler(data: String?, function: CallBackFunction?) {
        AppLogger.debug.d("WebActivity", "handler() ${data}")
        activity.commandHandler?.handleCommand(data, function)
    }
}
