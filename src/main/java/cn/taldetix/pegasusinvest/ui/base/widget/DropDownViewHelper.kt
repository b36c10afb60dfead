/*
 * Holds a nested view holder type that declares a late-initialized title TextView.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DropDownViewHelper {

    internal class MyViewHolder protected constructor() : RecyclerView.ViewHolder(null!!) {
        lateinit var titleView: TextView
    }
}
