/*
 * Shows a pull-to-refresh list of robots, each of which opens a function screen when tapped. Both
 * onResume and the refresh gesture ask RobotViewModel to load the list. observeViewModel then
 * either replaces the adapter's whole list or shows an error, and in both cases stops the refresh
 * spinner. RobotAdapter binds each Robot into a row with a rounded avatar, yield and two ratios,
 * and shows a single no-data row while its list is empty. A success that arrives while the adapter
 * is still null is dropped.
 */
package cn.taldetix.pegasusinvest.ui.robot

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.AppHelper
import app.network.api.RetrofitClient
import app.ui.callbacks.ItemSelectListener
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.Robot
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import cn.taldetix.pegasusinvest.ui.base.LinearLayoutColorDivider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.lighthorse.tmzt.R
import app.ext.toPercent
import kotlinx.android.synthetic.main.fragment_robot.*

class RobotFragment : BaseFragment() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    // Stays null until initViews builds it, so every later use goes through a safe call.
    private var adapter: RobotAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_robot
    }

    override fun initViews(view: View?) {
        rv_robot.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv_robot.addItemDecoration(LinearLayoutColorDivider(requireContext(), R.attr.list_divider, R.dimen.divider_height, DividerItemDecoration.VERTICAL))

        adapter = RobotAdapter(requireContext(), mutableListOf())
        // Taps are ignored whenever canPerformAction() returns false; otherwise the tapped robot
        // and its name go to FunctionActivity together with the fixed value 2.
        adapter?.onItemClickListener = object : ItemSelectListener<Robot> {
            override fun onItemSelected(holder: RecyclerView.ViewHolder?, item: Robot, position: Int) {
                if (!canPerformAction()) {
                    return
                }
                FunctionActivity.launchWithTitle(requireContext(), 2, item.name, item)
            }
        }
        rv_robot.adapter = adapter
        // Each pull asks for the list again; the spinner is cleared by the observer on success or
        // error, or else by the delayed runnable below.
        srl_robot.setOnRefreshListener {
            viewModel.getRobotList()
            // Stop the refresh indicator even if no response arrives
            postDelayed(Runnable {
                // The view may already be gone when this runs, hence the safe call on srl_robot.
                srl_robot?.isRefreshing = false
            }, 3000)
        }
    }

    override fun initData() {

    }

    override fun initListeners() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment resumes, so coming back from FunctionActivity refetches
        // the list.
        viewModel.getRobotList()
    }

    // Built on first use, scoped to this fragment through ViewModelProvider, with a factory
    // wrapping RetrofitClient.apiService in ApiHelperImpl.
    private val viewModel: RobotViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))).get(RobotViewModel::class.java)
    }

    override fun observeViewModel() {
        // Bound to viewLifecycleOwner, so each recreated view gets a fresh observer and receives
        // the latest value LiveData holds.
        viewModel.robots.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    srl_robot.isRefreshing = false
                    // Null data leaves the current rows untouched; otherwise the same list object
                    // is cleared and refilled, and a full redraw lets the row type switch between
                    // empty and robot rows.
                    it.data?.let { data ->
                        adapter?.let { adt ->
                            adt.robotList.clear()
                            adt.robotList.addAll(data)
                            adt.notifyDataSetChanged()
                        }
                    }
                }
                Resource.Status.ERROR -> {
                    srl_robot.isRefreshing = false
                    showError(it.code, it.message)
                }
                // The loading state posted by getRobotList is ignored here, so the spinner shows
                // only after a user pull.
                Resource.Status.LOADING -> {

                }
            }
        })
    }

    // The fragment mutates robotList directly, so every change must be followed by a notify call.
    class RobotAdapter(var context: Context, var robotList: MutableList<Robot>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var onItemClickListener: ItemSelectListener<Robot>? = null

        class RobotHolder(item: View) : RecyclerView.ViewHolder(item) {
            val icon: ImageView = item.findViewById(R.id.iv_robot_img)
            val name: TextView = item.findViewById(R.id.tv_robot_name)
            val englishName: TextView = item.findViewById(R.id.tv_english_name)
            val intro: TextView = item.findViewById(R.id.tv_robot_intro)
            val rate: TextView = item.findViewById(R.id.tv_robot_rate)
            val rateTitle: TextView = item.findViewById(R.id.tv_robot_rate_title)
            val sharpe: TextView = item.findViewById(R.id.tv_robot_sharpe)
            val calmar: TextView = item.findViewById(R.id.tv_robot_calmar)
        }

        class EmptyHolder(item: View) : RecyclerView.ViewHolder(item)


        /**
         * EmptyHolder matches no branch, so the no-data row binds nothing.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is RobotHolder -> {
                    robotList[position].let { robot ->
                        val request = Glide.with(context)
                            .load(robot.imgUrl)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                        val corners = RoundedCorners(4)

                        // The placeholder comes from the current theme attribute on each bind;
                        // getResourceId gives 0 if the attribute is missing, and the array is
                        // recycled at once after reading.
                        val array = context.obtainStyledAttributes(intArrayOf(R.attr.robot_avatar_icon))
                        val placeHolder = array.getResourceId(0, 0)
                        array.recycle()
                        // One themed image stands in for loading, failure and a null URL; the
                        // avatar is loaded at 200 by 200 with 4-pixel rounded corners.
                        request.apply(
                            RequestOptions.bitmapTransform(corners)
                                .placeholder(placeHolder)
                                .error(placeHolder)
                                .fallback(placeHolder)
                                .override(200, 200)
                        ).into(holder.icon)
                        holder.name.text = robot.name
                        holder.englishName.text = robot.englishName
                        holder.intro.text = robot.brief
                        holder.rateTitle.text = context.getString(R.string.recent_3_month_yield)
                        holder.rate.text = robot.rate.toPercent()
                        holder.rate.setTextColor(AppHelper.getTrendColor(context, robot.rate, quoteType = R.attr.list_title_text))
                        holder.itemView.setOnClickListener {
                            // position is captured at bind time, so the listener receives the
                            // index from the last bind.
                            onItemClickListener?.onItemSelected(holder, robot, position)
                        }
                        holder.sharpe.text = robot.sharpeRatio.toString()
                        holder.calmar.text = robot.calmarRatio.toString()
                    }
                }
            }
        }

        // An empty list still shows one row for the empty state
        override fun getItemCount(): Int {
            return if (robotList.size == 0) {
                1
            } else robotList.size
        }

        /**
         * 99 marks the empty-state row and 88 a robot row, and onCreateViewHolder switches on
         * these. For example, an empty list gives count 1 and type 99, while three robots give
         * count 3, all of type 88.
         */
        override fun getItemViewType(position: Int): Int {
            return if (robotList.size == 0) {
                99
            } else 88
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                99 -> {
                    EmptyHolder(LayoutInflater.from(context).inflate(R.layout.item_no_data, parent, false))
                }
                else -> {
                    RobotHolder(LayoutInflater.from(context).inflate(R.layout.item_robot_clan, parent, false))
                }
            }
        }
    }
}
