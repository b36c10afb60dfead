package app.common

/**
 * Process-wide mutable state with no synchronization, reset only when the process restarts.
 */
object Config {
    var stateA: Int = 0

    var stateB: Int = 0
}
