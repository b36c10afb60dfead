/*
 * Wraps a result with a SUCCESS, ERROR or LOADING status, an int code, optional data and a
 * message, built through the companion factories.
 */
package cn.taldetix.pegasusinvest.data.util

data class Resource<out T>(val status: Status, val code: Int = 0, val data: T?, val message: String?) {

    companion object {

        /**
         * The message is the code as text, so success(code = 200, data = x) carries "200".
         */
        fun <T> success(code: Int = 0, data: T?): Resource<T> = Resource(Status.SUCCESS, code, data, "$code")

        fun <T> error(code: Int = -1, message: String, data: T? = null): Resource<T> {
            return Resource(Status.ERROR,  code, data, message)
        }

        /**
         * Loading always carries code 0 and a null message.
         */
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, 0,  data, null)
    }

    enum class Status { SUCCESS, ERROR, LOADING }
}

/** The same status under the names some callers import. */
typealias Status = Resource.Status
typealias STATUS = Resource.Status
