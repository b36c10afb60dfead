/*
 * Shows a popup list of search results, one row per Symbol with its name and code, where the first
 * occurrence of keyWord in each is emphasized. The init block inflates the popup layout and tints
 * the list background from the theme. It then adds dividers, sizes the list with calcHeight and
 * installs a SearchAdapter. Callers reach that adapter through the adapter property to attach an
 * ItemClickListener.
 */
package cn.taldetix.pegasusinvest.ui.base.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Spanned
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.common.ResourceUtils
import cn.taldetix.pegasusinvest.data.model.Symbol
import cn.taldetix.pegasusinvest.ui.base.LinearLayoutColorDivider
import com.lighthorse.tmzt.R

/**
 * 搜索点击的下拉栏
 */
class SearchDropDownWindow(context: Context, datas: List<Symbol>,val keyWord: String) :
    PopupWindow(context) {
    /**
     * The same list is passed to calcHeight and to the adapter.
     */
    private val symbols: List<Symbol>
    var adapter: SearchAdapter? = null
    /**
     * Eight or more symbols cap the list at 300dp so it scrolls; fewer let it wrap to its rows, so
     * the popup grows with up to seven results.
     */
    private fun calcHeight(context: Context, symbols: List<Symbol>): Int {
        if (symbols.size >= 8) {
            return (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 300f,
                context.resources.displayMetrics
            ) + 0.5).toInt()
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    class SearchAdapter(val context: Context ,
                        val symbols: List<Symbol>,
                        val keyWord: String) :
        RecyclerView.Adapter<ViewHolder>() {
        var itemClickListener: ItemClickListener? =null

        interface ItemClickListener{
            fun onItemClick(symbol: Symbol,position: Int)
        }

        /**
         * Only the first, case-sensitive occurrence is marked. For text "ABCABC" and keyWord "BC",
         * the result is "A" in sub-text color, "BC" bold in the highlight color, then "ABC" in
         * sub-text color. Text without the keyword is returned entirely in sub-text color.
         */
        private fun highlightKeyword(text: String): Spanned {
            val systemTextColor = ResourceUtils.getThemeColor(context, R.attr.list_sub_text)
            val highlightColor = ResourceUtils.getThemeColor(context, R.attr.get_code_text)
            var html = text
            if(!html.contains(keyWord)){
                return ResourceUtils.fromHtml("<font color=$systemTextColor>${html}</font>")
            }

            val hkey = "<strong><font color=$highlightColor>$keyWord</font></strong>"
            val keyIdx = html.indexOf(keyWord);
            if (keyIdx != -1) {
                html =
                    "<font color=${systemTextColor}>${
                        html.substring(0, keyIdx)
                    }</font>" +
                            "$hkey<font color=$systemTextColor>${
                                html.substring(keyIdx + keyWord.length, html.length)
                            }</font>"
            }
            return ResourceUtils.fromHtml(html)
        }

        override fun getItemCount(): Int {
            return symbols.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if(holder is SearchHolder){
                val symbol = symbols[position];
                holder.nameView.text = highlightKeyword(symbol.name)
                // A missing code is shown as empty text and goes through the same highlighting.
                holder.codeView.text = highlightKeyword(symbol.code ?: "")
                // The listener is read at click time, so one set after binding still receives
                // clicks; the position passed is the one captured at bind.
                holder.itemView.setOnClickListener {
                    itemClickListener?.onItemClick(symbol,position)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return SearchHolder(
                LayoutInflater.from(context).inflate(R.layout.item_search_list, parent, false)
            )
        }

        class SearchHolder(itemView: View) : ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(R.id.tv_search_stock_name)
            val codeView: TextView = itemView.findViewById(R.id.tv_search_stock_code)
        }
    }


    init {
        symbols = datas
        val view = LayoutInflater.from(context).inflate(R.layout.popup_dropdown, null)
        contentView = view
        val dropdownView = view.findViewById<RecyclerView>(R.id.rv_pop_dropdown)
        dropdownView.setBackgroundResource(R.drawable.bg_frame_gray_4dp)
        // 取主题中的搜索背景色作为着色，取不到时用深灰
        val colorIds = intArrayOf(R.attr.search_back)
        // The typed array is recycled as soon as the one color is copied out; the DKGRAY fallback
        // applies when the theme does not define search_back.
        val typedArray = context.obtainStyledAttributes(colorIds)
        val colors = IntArray(colorIds.size) { typedArray.getColor(it, Color.DKGRAY) }
        typedArray.recycle()
        dropdownView.setBackgroundTintList(ColorStateList.valueOf(colors[0]))
        dropdownView.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        dropdownView.addItemDecoration(
            LinearLayoutColorDivider(
                context,
                R.attr.list_divider,
                R.dimen.divider_height,
                LinearLayout.VERTICAL
            )
        )
        val layoutParams = dropdownView.layoutParams
        // The height is set on the list's own layout params in the constructor, before the popup
        // can be shown, so it applies on the first layout.
        layoutParams.height = calcHeight(context, symbols)
        adapter = SearchAdapter(context, symbols,keyWord)
        dropdownView.adapter = adapter
        setOutsideTouchable(true)

    }
}
