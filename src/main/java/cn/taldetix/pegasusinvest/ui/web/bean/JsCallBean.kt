/*
 * Carries an event name and a parameter of any type, serialized together as one message to the
 * page.
 */
package cn.taldetix.pegasusinvest.ui.web.bean

class JsCallBean<T> {
    var name: String? = null
    var params: T? = null
}
