/*
 * Reads and writes ints and strings in private SharedPreferences files. Every method sends the
 * file name through getPrefsName, so an empty name opens "sp_data".
 */
package app.common

import android.content.Context
import android.text.TextUtils

object PreferencesUtils {

    @JvmStatic
    fun getInt(context: Context, sp: String, key: String?, defaultValue: Int): Int {
        return context.getSharedPreferences(getPrefsName(sp), Context.MODE_PRIVATE).getInt(key, defaultValue)
    }

    fun getString(context: Context, sp: String, key: String?): String? {
        // A missing key returns null.
        return getStringFromPrefs(context, getPrefsName(sp), key, null)
    }

    private fun getPrefsName(name: String): String {
        return if (TextUtils.isEmpty(name)) "sp_data" else name
    }

    /**
     * Reads a string from the named file, falling back to defaultValue when the key is absent; an
     * empty name maps to "sp_data" as elsewhere.
     */
    fun getStringFromPrefs(context: Context, name: String, key: String?, defaultValue: String?): String? {
        val sp = context.getSharedPreferences(getPrefsName(name), Context.MODE_PRIVATE)
        return sp.getString(key, defaultValue)
    }

    @JvmStatic
    fun putInt(context: Context, sp: String, key: String?, value: Int) {
        // commit writes synchronously on the calling thread, and its boolean result is not
        // returned to the caller.
        context.getSharedPreferences(getPrefsName(sp), Context.MODE_PRIVATE).edit().putInt(key, value).commit()
    }

    @JvmStatic
    fun putString(context: Context, sp: String, key: String?, value: String?) {
        context.getSharedPreferences(getPrefsName(sp), Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

}
