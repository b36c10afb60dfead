package cn.taldetix.pegasusinvest.ui.user

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import app.ui.callbacks.FragmentCallback
import app.network.api.RetrofitClient
import app.common.AppHelper
import com.lighthorse.tmzt.R
import kotlinx.android.synthetic.main.fragment_unauthorized.*

class UnAuthFragment: BaseFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private var position = 0
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService)))
            .get(UserViewModel::class.java)
    }

    var listener: FragmentCallback<String>? = null

    override fun getLayoutId() = R.layout.fragment_unauthorized

    override fun onFirstVisible() {

    }

    override fun onResume() {
        super.onResume()
        // already authorised: notify the host, otherwise refresh the user info
        AppHelper.authorized.takeIf { it }?.let {
            postDelayed2(Runnable {
                listener?.onResult("", position, "")
            },200)
        } ?: userViewModel.queryUserInfo()
    }

    override fun handleArguments(bundle: Bundle?) {
        bundle?.let {
            // The position sent back to the host comes from the arguments and defaults to 0.
            position = it.getInt("position", 0)
        }
    }

    override fun observeViewModel() {
        userViewModel.userInfo.observe(this, {
            when(it.status) {
                Resource.Status.SUCCESS -> {
                    it.data?.let { info ->
                        AppHelper.userInfo = info
                        if (info.cusAuthStatus == 2) {
                            AppHelper.authorized = true
                            listener?.onResult("", position, "")
                        }
                    }
                }
                else -> {}
            }
        })
    }

    override fun initViews(view: View?) {
        tv_go_authorize.setOnClickListener {
            FunctionActivity.launchWithTitle(requireContext(), 5, dat = AppHelper.userInfo)
        }
    }
}
