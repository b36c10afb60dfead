/*
 * Web page variant that opens in portrait and lets setLandscape switch to the user's chosen
 * orientation. Type 2 commands open their URL in another instance of this same class, and view
 * lookups are cached in a map.
 */
package cn.taldetix.pegasusinvest.ui.web

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import cn.taldetix.pegasusinvest.ui.web.bean.CommandBean

class LiveClassWebActivity : WebActivity() {

  override fun setLandscape(landscape: Boolean) {

    requestedOrientation =
      if (landscape) ActivityInfo.SCREEN_ORIENTATION_USER
      else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

  }

  override fun dispatchCommand(cmdType: Int, bean: CommandBean?) {
    when (cmdType) {
      2 -> {
        val url = bean!!.content ?: ""
        Launcher.start(
          this, url,
          clazz = LiveClassWebActivity::class.java
        )
      }
      else -> super.dispatchCommand(cmdType, bean)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    super.onCreate(savedInstanceState)
  }

  private val cachedViews = hashMapOf<Int, View?>()

  override fun findView(id: Int): View? {
    // getOrPut treats a stored null as absent, so an id with no view is looked up again on every
    // call.
    return cachedViews.getOrPut(id) { findViewById(id) }
  }
}
