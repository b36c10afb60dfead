/*
 * Shows a full-screen landscape K-line chart of the stock stored in AppHelper.lastKLine, with MA5,
 * MA10 and MA20 labels that the chart fills in through its callback. The stock label and chart
 * data are applied in a task run half a second after listeners are set, and the exit icon finishes
 * the activity.
 */
package cn.taldetix.pegasusinvest.ui.transaction

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import app.common.AppHelper
import app.ext.formatCode
import cn.taldetix.pegasusinvest.ui.base.BaseActivity
import cn.taldetix.pegasusinvest.ui.base.widget.KLineChartView
import com.lighthorse.tmzt.R

class StockHistoryLandActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_stock_history_land

    override fun initViews() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature only takes effect before the window's content is set, so these
        // window settings come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE) //隐藏标题
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        ) //设置全屏
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE//横屏
        super.onCreate(savedInstanceState)
    }

    override fun initListeners() {
        // Clicks on the chart go to a listener that ignores them.
        findViewById<KLineChartView>(R.id.kline_land_chart).setOnClickListener(EmptyClickListener)
        //界面K线图刷新MA值
        findViewById<KLineChartView>(R.id.kline_land_chart).setUpdateMaCallback(object : KLineChartView.MaCallback {
            // Called by the chart when it recomputes the moving averages, so the labels follow the
            // chart's current values.
            override fun onMaValues(ma5: String, ma10: String, ma20: String) {
                findViewById<TextView>(R.id.tv_sh_index_land_ma5).text = "MA5:$ma5"
                findViewById<TextView>(R.id.tv_sh_index_land_ma10).text = "MA10:$ma10"
                findViewById<TextView>(R.id.tv_sh_index_land_ma20).text = "MA20:$ma20"
            }
        })
        findViewById<ImageView>(R.id.iv_land_exit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // The labels show MA5:--, MA10:-- and MA20:-- until the chart reports values.
        findViewById<TextView>(R.id.tv_sh_index_land_ma5).text = "MA5:--"
        findViewById<TextView>(R.id.tv_sh_index_land_ma10).text = "MA10:--"
        findViewById<TextView>(R.id.tv_sh_index_land_ma20).text = "MA20:--"
        val task: Runnable = object : Runnable {
            override fun run() {
                // If lastKLine is null, or its klineList is null, the stock label or chart keeps
                // its earlier content.
                AppHelper.lastKLine?.let { item ->
                    val str = item.name + " " + formatCode(item.symbol)
                    findViewById<TextView>(R.id.tv_sh_land_stock).text = str
                    item.klineList?.let {
                        //全屏K线

                        findViewById<KLineChartView>(R.id.kline_land_chart).run {
                            setKLineData(it)
                        }
                    }
                }
            }
        }
        // The task runs on the UI thread 500 ms after being posted to the chart.
        findViewById<KLineChartView>(R.id.kline_land_chart).postDelayed(task, 500)
    }
}
