/*
 * Contract for handling one JSON command string, with an optional reply callback.
 */
package app.web.bridge

import cn.taldetix.pegasusinvest.jsbridge.CallBackFunction

interface JsMessageHandler {
    fun handleCommand(commandJson: String?, function: CallBackFunction?)
}
