package app.log

import android.util.Log

/**
 * Makes the app's tagged loggers (AppLogger.debug / error / push).
 * [persist]: the logger's lines count as records (write / writeError / reportError log them at
 * warning level and up); [report]: errors are logged as reports to be looked at.
 */
object LoggerFactory {
    /**
     * Each call makes a new Logger; nothing is cached by name.
     */
    fun create(name: String, persist: Boolean, report: Boolean): Logger = Logger(name, persist, report)
}

class Logger(val name: String, private val persist: Boolean, private val report: Boolean) {

    /**
     * "name/tag", so the lines of one logger can be filtered by its prefix.
     */
    private fun tagOf(tag: String) = "$name/$tag"

    fun e(tag: String, msg: String?) {
        // msg ?: "null" is used throughout because android.util.Log does not take a null message.
        Log.e(tagOf(tag), msg ?: "null")
    }

    fun d(tag: String, msg: String?, tr: Throwable? = null) {
        Log.d(tagOf(tag), msg ?: "null", tr)
    }

    fun i(tag: String, msg: String?) {
        Log.i(tagOf(tag), msg ?: "null")
    }

    /** Untagged line, logged under the logger's own name. */
    fun a(msg: String?) {
        Log.d(name, msg ?: "null")
    }

    /**
     * Same output as e().
     */
    fun error(tag: String, msg: String?) {
        Log.e(tagOf(tag), msg ?: "null")
    }

    fun log(tag: String, msg: String?) {
        // Verbose level, hidden by most logcat filters.
        Log.v(tagOf(tag), msg ?: "null")
    }

    /** A record line (kept at info level, at warning level for a persisting logger). */
    fun write(tag: String, msg: String?) {
        // Persisting loggers write at W, so their record lines pass a warning-level filter.
        if (persist) Log.w(tagOf(tag), msg ?: "null") else Log.i(tagOf(tag), msg ?: "null")
    }

    fun writeError(tag: String, msg: String?, tr: Throwable?) {
        Log.e(tagOf(tag), msg ?: "null", tr)
    }

    /** An error to report; a reporting logger marks it so. */
    fun reportError(msg: String?) {
        // A reporting logger tags the line "name/report", apart from its ordinary error lines.
        Log.e(if (report) "$name/report" else name, msg ?: "null")
    }
}
