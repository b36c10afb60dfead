/*
 * Converts between JSON text and objects through one shared Gson instance, and turns an org.json
 * array into a typed list.
 */
package app.common

import com.google.gson.Gson
import org.json.JSONArray

object JsonUtils {
    private val gson: Gson = Gson()

    /**
     * json字符串转换成对象
     */
    fun <T> fromJson(s: String?, c: Class<T>?): T {
        return gson.fromJson(s, c)
    }

    /**
     * Json对象转换成Json字符串
     */
    fun toJson(o: Any?): String {
        return gson.toJson(o)
    }

    /**
     * Reads each element as a JSON object, re-serializes it with toString and parses it with Gson;
     * a null array yields an empty list.
     */
    fun <T> parseArray(array: JSONArray?, c: Class<T>?): List<T> {
        if (array == null) return ArrayList<T>(0)
        val result = ArrayList<T>(array.length())
        for (i in 0 until array.length()) {
            val json = array.optJSONObject(i)
            val t = gson.fromJson(json.toString(), c)
            result.add(t)
        }
        return result
    }

}
