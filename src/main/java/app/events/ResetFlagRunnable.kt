package app.events

import app.common.AppHelper

/**
 * Clears the "open the user tab after the theme/language switch" flag once the main screen has
 * been rebuilt on that tab.
 */
object ResetFlagRunnable : Runnable {
    override fun run() {
        AppHelper.reopenUserTab = false
    }
}
