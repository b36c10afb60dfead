/*
 * Subclasses BaseActivity with layout id 0 and empty view and listener hooks.
 */
package cn.taldetix.pegasusinvest.ui.web

import cn.taldetix.pegasusinvest.ui.base.BaseActivity

class PdfViewActivity : BaseActivity() {
  override fun getLayoutId(): Int {
    return 0;
  }

  override fun initViews() {

  }

  override fun initListeners() {

  }
}
