package app.ui.callbacks

/**
 * Result callback with a value, a code (0 success, negative for cancel/failure) and a message.
 */
interface FragmentCallback<in T> {
    /**
     * data is nullable for every code, so check code before using it.
     */
    fun onResult(data: T?, code: Int, msg: String?)

    /** Reports a result without a value, e.g. a cancel. */
    fun dispatchResult(code: Int, msg: String?) = onResult(null, code, msg)
}
