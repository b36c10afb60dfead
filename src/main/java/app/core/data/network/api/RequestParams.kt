package app.core.data.network.api

/** Request-body helpers. */
object RequestParams {

    /**
     * An id as the JSON value to send: a whole number goes as a number, anything else (a symbol
     * such as "000333 CH Equity") as the text it is.
     */
    fun parseId(id: String): Any = id.toIntOrNull() ?: id.toLongOrNull() ?: id
}
