/*
 * Declares two ways to send string data, one adding a CallBackFunction.
 */
package cn.taldetix.pegasusinvest.jsbridge

interface WebViewJavascriptBridge {
    fun send(data: String?)
    fun send(data: String?, responseCallback: CallBackFunction?)
}
