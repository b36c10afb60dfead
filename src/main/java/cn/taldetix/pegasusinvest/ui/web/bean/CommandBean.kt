/*
 * Holds a command sent from the page to native code, with text content and string parameters.
 */
package cn.taldetix.pegasusinvest.ui.web.bean

/**
 * js驱动native指令列表
 */
class CommandBean {
    var command: String? = null
    var content: String? = null
    var params: HashMap<String, String>? = null

    /**
     * Returns an empty string when params is null or lacks the key; a key mapped to null returns
     * null.
     */
    fun getParamsElement(key: String?): String? {
        if (params?.containsKey(key) == true) {
            return params?.get(key)
        }
        return ""
    }
}
