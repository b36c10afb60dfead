/*
 * Host side of the JS bridge: supplies a context, takes typed commands and named events.
 */
package app.web.bridge

import android.content.Context
import cn.taldetix.pegasusinvest.ui.web.bean.CommandBean

interface JsBridgeView : JsMessageHandler {

    fun getHostContext(): Context?

    fun dispatchCommand(type: Int, commandBean: CommandBean?)

    fun notifyEvent(eventName: String?, extra: Int)
}
