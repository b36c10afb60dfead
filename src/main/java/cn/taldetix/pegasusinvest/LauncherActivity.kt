/*
 * Forwards to LoginActivity as soon as its views are initialised and finishes itself, so backing
 * out of the login screen does not return here.
 */
package cn.taldetix.pegasusinvest

import android.content.Intent

import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.login.LoginActivity

import com.lighthorse.tmzt.R

class LauncherActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_launcher
    }

    override fun initViews() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun initListeners() {
    }

}
