/*
 * Holds theme and language, plus a raise value that defaults to "red" and a font size that
 * defaults to 0.
 */
package cn.taldetix.pegasusinvest.ui.web.bean

class JsConfigBean {
    var theme: String? = null
    var language: String? = null
    var raise: String = "red"
    var font_size: Int = 0
}
