/*
 * Holds three shared loggers, labeled ERROR, DEBUG and PUSH, created once on first use.
 */
package app.common

import app.log.LoggerFactory

object AppLogger {
    val error = LoggerFactory.create("ERROR", true, true)
    @JvmField
    val debug = LoggerFactory.create("DEBUG", false, false)
    val push = LoggerFactory.create("PUSH", false, false)
}
