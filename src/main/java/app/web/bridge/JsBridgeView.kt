package app.web.bridge

import android.content.Context
import cn.taldetix.pegasusinvest.ui.web.bean.CommandBean

interface JsBridgeView : JsMessageHandler {

    fun getContext2(): Context?

    fun dispatchCommand(type: Int, commandBean: CommandBean?)

    fun notifyEvent(eventName: String?, extra: Int)
}
