package cn.taldetix.pegasusinvest.jsbridge

/**
 * A native handler the page calls by name (WebViewJavascriptBridge.callHandler(name, data, callback)).
 */
interface BridgeHandler {
    /**
     * data may be null; the answer goes back through function, not as a return value.
     */
    fun handler(data: String?, function: CallBackFunction?)
}
