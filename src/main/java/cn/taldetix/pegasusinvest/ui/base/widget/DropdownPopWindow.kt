/*
 * Shows a list of strings in a popup, one row per string, and draws the row equal to selectText in
 * a different theme text color. The constructor inflates the popup layout and sets up a vertical
 * RecyclerView with a 1-pixel bottom gap under each row. It sets a DropdownSelectionRelay built on
 * this window as the adapter's select listener. Each bound row gets a DropdownItemClickListener
 * given the adapter, holder, text and position.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ResourceUtils
import app.ui.callbacks.ItemSelectListener
import app.ui.callbacks.widgets.DropdownItemClickListener
import app.ui.callbacks.widgets.DropdownSelectionRelay
import cn.taldetix.pegasusinvest.ui.base.SpaceItemDecoration
import com.lighthorse.tmzt.R
import me.grantland.widget.AutofitTextView

class DropdownPopWindow(context: Context, var datas: List<String>, private val selectText: String) : PopupWindow(context) {

    var selectListener: ItemSelectListener<String>? = null

    init {
        //设置contentView
        val contentView = LayoutInflater.from(context).inflate(R.layout.popup_dropdown, null)
        setContentView(contentView)
        //绑定布局中的recyclerview
        val rl: RecyclerView = contentView.findViewById(R.id.rv_pop_dropdown)
        rl.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rl.addItemDecoration(SpaceItemDecoration(0, 0, 0, 1))
        val adapter = DropDownAdapter(context, datas)
        // selectedText is set before the adapter is attached, so the first bind already marks the
        // matching row.
        adapter.selectedText = selectText
        adapter.selectListener = DropdownSelectionRelay(this)
        rl.adapter = adapter
        //外部可点击
        this.isOutsideTouchable = true
    }

    internal class DropDownAdapter(private val context: Context, items: List<String>?) : RecyclerView.Adapter<DropDownAdapter.MyViewHolder>() {
        private val items: List<String>
        var selectedText: String? = null
        var selectListener: ItemSelectListener<String>? = null

        override fun onBindViewHolder(holder: MyViewHolder, i: Int) {
            val textView = holder.textView
            val pos = holder.adapterPosition
            // A holder no longer tied to an adapter position (-1) is left unbound.
            if (pos == -1) {
                return
            }
            val text = items[pos]
            textView.text = text

            // Matching uses exact string equality, so every duplicate of the selected string is
            // colored the same way. Both branches set the same background color.
            if (text == selectedText) {
                textView.setTextColor(ResourceUtils.getThemeColor(context,R.attr.get_code_text))
                textView.setBackgroundColor(ResourceUtils.getThemeColor(context,R.attr.app_background))
            } else {
                textView.setTextColor(ResourceUtils.getThemeColor(context,R.attr.list_title_text))
                textView.setBackgroundColor(ResourceUtils.getThemeColor(context,R.attr.app_background))
            }
            // Each bind sets a new click listener, replacing the one from the row's previous item.
            textView.setOnClickListener(DropdownItemClickListener(this, holder, text, pos))
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
            //RecyclerView要求item的顶级布局填充整个itemview区域，所以，我们直接使用TextView
            val textView = AutofitTextView(context)
            textView.textSize = 14f
            // 从主题读取文字颜色，读取不到时使用深灰色
            val typedArray = context.obtainStyledAttributes(intArrayOf(R.attr.list_title_text))
            val textColor = typedArray.getColor(0, Color.DKGRAY)
            typedArray.recycle()
            textView.setTextColor(textColor)
            val density = context.resources.displayMetrics.density // 屏幕密度，一般尺寸密度，密度为1，高清为1.5，超高清为2，
            // Converts 10 dp to pixels. At density 1.5 this is 15.5, truncated to 15 px; at
            // density 2 it is 20.5, giving 20 px.
            val padding = (10 * density + 0.5).toInt()
            textView.setPadding(padding, padding, padding, padding)
            textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.maxLines=1
            return MyViewHolder(textView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        internal class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView

            init {
                // The cast requires each item view to be a TextView, which onCreateViewHolder
                // always supplies.
                textView = itemView as TextView
            }
        }

        init {
            // A null list becomes an empty one, so getItemCount returns 0.
            this.items = items ?: ArrayList(0)
        }
    }
}
