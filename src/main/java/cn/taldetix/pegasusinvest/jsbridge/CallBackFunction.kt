package cn.taldetix.pegasusinvest.jsbridge

/**
 * Reply channel of a bridge message: the data goes back to the side that sent it.
 */
fun interface CallBackFunction {
    /**
     * A fun interface, so a Kotlin lambda can stand for it, as the bridge's responder does.
     */
    fun onCallBack(data: String?)
}
