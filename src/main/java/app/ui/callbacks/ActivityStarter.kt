package app.ui.callbacks

/**
 * Holder of the callback type BaseActivity.start accepts.
 */
interface ActivityStarter {
    /** Told nothing yet: the starters pass null. */
    interface Callback
}
