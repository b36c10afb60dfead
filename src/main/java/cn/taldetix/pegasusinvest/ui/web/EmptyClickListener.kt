package cn.taldetix.pegasusinvest.ui.web

import android.view.View

/**
 * Single shared no-op listener; tapping the right-hand text does nothing.
 */
object EmptyClickListener : View.OnClickListener {
    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View?) {

    }
}
