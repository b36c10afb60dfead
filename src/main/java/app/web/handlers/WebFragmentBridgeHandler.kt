package app.web.handlers

import app.common.AppLogger
import cn.taldetix.pegasusinvest.jsbridge.BridgeHandler
import cn.taldetix.pegasusinvest.jsbridge.CallBackFunction
import cn.taldetix.pegasusinvest.ui.web.WebFragment

/**
 * 处理来自Js的命名/消息 --data to JsMessageHandler
 */
class WebFragmentBridgeHandler(val fragment: WebFragment) : BridgeHandler {

    /**
     * The raw JS message and its callback go to the fragment's commandHandler. If commandHandler
     * is null, both are dropped.
     */
    override fun handler(data: String?, function: CallBackFunction?) {
        AppLogger.debug.d("WebFragment", "handler() ${data}")
        fragment.commandHandler?.handleCommand(data, function)
    }
}
