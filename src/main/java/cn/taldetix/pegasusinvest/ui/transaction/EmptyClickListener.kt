/*
 * A single shared click listener whose onClick ignores every click it receives.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.view.View

object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {/** 什么也不做 */}
}
