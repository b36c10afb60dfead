/*
 * Shows today's trades in a list with pull-to-refresh, and passes a tapped trade up to the parent
 * transaction screen. Each resume and each pull asks the view model for current trades. The
 * observer of currentTrades then swaps the adapter's list or shows an error, and in both cases
 * stops the refresh spinner. RealTimeAdapter shows a single placeholder row while its list is
 * empty. Row clicks go through itemClickListener to the fragment, which forwards them to a
 * FragmentCallback.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.api.RetrofitClient
import app.ext.toFixed
import app.ui.callbacks.FragmentCallback
import app.ui.callbacks.ItemSelectListener
import cn.taldetix.pegasusinvest.MainActivity
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.TradeDetail
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.LinearLayoutColorDivider
import com.lighthorse.tmzt.R
import kotlinx.android.synthetic.main.fragment_real_time.*
import java.text.SimpleDateFormat
import java.util.Calendar

class RealTimeFragment : BaseFragment() {

    /**
     * Created lazily on first access and scoped to this fragment, so the same instance lives
     * across view re-creation while the fragment lives.
     */
    val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService)))[TransactionViewModel::class.java]
    }
    /**
     * Null until initViews runs; the observer uses safe calls, so results arriving before then
     * change nothing.
     */
    var adapter: RealTimeAdapter? = null
    /**
     * Public, so it can be set from outside; otherwise it is found on the first click, and it
     * stays null when the parent is not a TransactionFragment, making clicks do nothing.
     */
    var listener: FragmentCallback<TradeDetail>? = null

    override fun getLayoutId() = R.layout.fragment_real_time

    override fun initData() {
    }

    override fun initViews(view: View?) {
        rv_real_time.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv_real_time.addItemDecoration(LinearLayoutColorDivider(requireContext(), R.attr.list_divider, R.dimen.divider_height, LinearLayoutManager.VERTICAL))
        // Starts empty, so the list shows one placeholder row until the first successful load.
        adapter = RealTimeAdapter(requireContext(), arrayListOf())
        adapter?.itemClickListener = object : ItemSelectListener<TradeDetail> {
            override fun onItemSelected(holder: RecyclerView.ViewHolder?, data: TradeDetail, position: Int) {
                // the parent transaction screen receives the selected trade
                if (listener == null) {
                    val pf = parentFragment
                    if (pf is TransactionFragment) {
                        listener = pf
                    }
                }
                // Every selection carries DEFAULT_FLAG and an empty string as its extra arguments.
                listener?.onResult(data, DEFAULT_FLAG, "")
            }
        }
        rv_real_time.adapter = adapter
        // Formatted once when the view is built, with the device's default locale; the date does
        // not move past midnight unless the view is rebuilt.
        tv_rt_date.text = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time)
        srl_real_time.setOnRefreshListener {
            viewModel.queryCurrentTrade()
            // stop the refresh indicator if no result arrived in time
            postDelayed({
                if (srl_real_time.isRefreshing) {
                    srl_real_time.isRefreshing = false
                }
            }, 3000L)
        }
    }

    override fun initListeners() {
    }

    override fun observeViewModel() {
        // Uses the fragment itself as lifecycle owner rather than the view's lifecycle.
        viewModel.currentTrades.observe(this) {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    srl_real_time.isRefreshing = false
                    // A success with null data leaves the current list unchanged; an empty list
                    // switches back to the placeholder row.
                    it.data?.run {
                        // Replaces the whole list and redraws every row, with no item diffing.
                        adapter?.items = this
                        adapter?.notifyDataSetChanged()
                    }
                }
                Resource.Status.ERROR -> {
                    srl_real_time.isRefreshing = false
                    showError(it.code, it.message)

                }
                else -> {

                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so returning to this screen refreshes the list; the title
        // changes only when the host is MainActivity.
        viewModel.queryCurrentTrade()
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.setTitleText(getString(R.string.tab_real_time_title))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class RealTimeAdapter(var context: Context, var items: List<TradeDetail>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var itemClickListener: ItemSelectListener<TradeDetail>? = null

        /**
         * Type 1 for real rows, 0 for the placeholder; for example, an empty list gives count 1
         * and type 0, so position 0 binds an EmptyHolder.
         */
        override fun getItemViewType(position: Int) = if (items.isNotEmpty()) 1 else 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is RecordHolder) {
                val record = items[position]

                // theme colours are read from attributes, dark gray when missing
                val typeColor = if (record.type != 0) {
                    holder.typeText.text = context.getString(R.string.sell)
                    val typedArray = context.obtainStyledAttributes(intArrayOf(R.attr.down_color))
                    val color = typedArray.getColor(0, Color.DKGRAY)
                    typedArray.recycle()
                    color
                } else {
                    holder.typeText.text = context.getString(R.string.buy)
                    val typedArray = context.obtainStyledAttributes(intArrayOf(R.attr.up_color))
                    val color = typedArray.getColor(0, Color.DKGRAY)
                    typedArray.recycle()
                    color
                }
                val upColorArray = context.obtainStyledAttributes(intArrayOf(R.attr.up_color))
                val upColor = upColorArray.getColor(0, Color.DKGRAY)
                upColorArray.recycle()
                holder.typeText.backgroundTintList = ColorStateList.valueOf(typeColor)
                // A null pName becomes empty, so the text then starts with the space before
                // strName.
                holder.productNameText.text = StringBuilder().append(record.pName ?: "").append(' ').append(record.strName).toString()
                holder.stockNameText.text = record.stockName
                holder.timeText.text = record.time
                // Price goes through toFixed with 2 decimals, then gets the yuan suffix.
                holder.priceText.text = record.price.toFixed(2) + "元"

                // Set again on each bind because holders are recycled; it captures the record and
                // position from this bind.
                holder.itemView.setOnClickListener {
                    itemClickListener?.onItemSelected(holder, record, position)
                }
            } else if (holder is EmptyHolder) {
                holder.emptyText.text = context.getString(R.string.hint_no_trade_today)
            }
        }

        /**
         * Any non-zero view type inflates a trade row; 0 inflates the no-data layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType != 0) RecordHolder(LayoutInflater.from(context).inflate(R.layout.item_real_time, parent, false)) else EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_no_data, parent, false))
        }

        // an empty list still shows one placeholder row
        override fun getItemCount(): Int {
            return if (items.isNotEmpty()) items.size else 1
        }

        /**
         * Looks up its child views once per inflation, so binding reuses the stored references.
         */
        class RecordHolder(v: View) : RecyclerView.ViewHolder(v) {
            val typeText: TextView = v.findViewById(R.id.tv_irt_type)
            val productNameText: TextView = v.findViewById(R.id.tv_irt_product_name)
            val stockNameText: TextView = v.findViewById(R.id.tv_irt_stock_name)

            init {
                val amountText: TextView = v.findViewById(R.id.tv_irt_stock_amount)
            }

            val timeText: TextView = v.findViewById(R.id.tv_irt_time)
            val priceText: TextView = v.findViewById(R.id.tv_irt_stock_price)
        }

        class EmptyHolder(v: View) : RecyclerView.ViewHolder(v) {
            val emptyText: TextView = v.findViewById(R.id.tv_no_data)
        }
    }

    companion object {
        /**
         * Flag passed with every trade selection sent to the listener.
         */
        const val DEFAULT_FLAG = 0
    }

}
