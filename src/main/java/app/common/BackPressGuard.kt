/*
 * Lets a call through at most once per intervalMillis, starting open because lastTime is 0.
 */
package app.common

/**
 * 在 intervalMillis 时间内只允许通过一次。
 */
class BackPressGuard @JvmOverloads constructor(private val intervalMillis: Long) {
    private var lastTime = 0L
    fun tryAcquire(): Boolean {
        val now = System.currentTimeMillis()
        // With 2000 ms, calls at t and t+2000 pass, while t+1500 fails and does not restart the
        // window.
        return if (now - lastTime >= intervalMillis) {
            lastTime = now
            true
        } else false
    }
}
