/*
 * Shows one robot's name and introduction and embeds a performance chart fragment for it. The
 * robot arrives as a Serializable under "data_object" in handleArguments. initViews then fills two
 * text views and adds EarnPerformanceFragment into cl_rd_performance, passing it the same robot.
 * Both binding steps read robot and do nothing when none was passed, so handleArguments must run
 * before initViews.
 */
package cn.taldetix.pegasusinvest.ui.robot

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.Robot
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment

import app.network.api.RetrofitClient

import com.lighthorse.tmzt.R

class RobotDetailFragment : BaseFragment() {

    private var robot: Robot? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_robot_detail
    }

    private val list: MutableList<String> = java.util.ArrayList()

    /**
     * Built on first access and scoped to this fragment, using ViewModelFactory with a
     * Retrofit-backed ApiHelperImpl.
     */
    private val robotViewModel by lazy {
        val apiHelper = ApiHelperImpl(RetrofitClient.apiService)
        ViewModelProvider(this, ViewModelFactory(apiHelper)).get(RobotViewModel::class.java)
    }

    override fun initViews(view: View?) {
        bindRobotInfo(view)
        initPerformanceFragment()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun initData() {

    }

    override fun initListeners() {

    }

    override fun handleArguments(bundle: Bundle?) {
        if (bundle != null) {
            //绑定数据
            if (bundle.containsKey("data_object")) {
                // The cast throws if the stored value is null or not a Robot.
                robot = bundle.getSerializable("data_object") as Robot
            }
        }
    }

    /**
     * 绑定性能曲线组件
     */
    private var performanceFragment: EarnPerformanceFragment? = null
    private fun initPerformanceFragment() {
        if (robot != null) {
            val flag = 7
            // The child gets the flag value 7 and the robot through its arguments bundle under
            // "flag" and "data_object".
            performanceFragment = EarnPerformanceFragment().apply {
                val bundle = Bundle()
                bundle.putInt("flag", flag)
                bundle.putSerializable("data_object", robot)
                arguments = bundle
            }
            // Each call adds a new child instance; commitAllowingStateLoss lets the add go through
            // even after state is saved, but the transaction may be lost if that state is
            // restored.
            childFragmentManager.beginTransaction().add(R.id.cl_rd_performance, performanceFragment!!)
                    .commitAllowingStateLoss()
        }
    }

    private fun bindRobotInfo(view: View?) {
        if (robot != null) {
            // Looks the views up through requireView() rather than the view parameter, so this
            // must run after the fragment's view exists.
            requireView().findViewById<TextView>(R.id.tv_rd_name).setText(robot!!.name)
            requireView().findViewById<TextView>(R.id.tv_rd_introduction).setText(robot!!.intro)
        }
    }
}
