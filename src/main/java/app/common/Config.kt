/*
 * Two process-wide integers for cutout probing, each starting at 0.
 */
package app.common

object Config {
    var cutoutProbeCount: Int = 0

    var cutoutInsetTop: Int = 0
}
