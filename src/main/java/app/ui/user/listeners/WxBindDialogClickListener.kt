/*
 * On the positive button, when login info is present, asks the view model to bind Wx with its open
 * id, nickname and head image URL. Any button dismisses the dialog.
 */
package app.ui.user.listeners

import android.content.DialogInterface
import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

class WxBindDialogClickListener(private val fragment: UserProfileFragment, private val loginInfo: WxLoginInfo?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE && loginInfo != null) {
            // Each of the three fields is asserted non-null, so a null field throws before bindWx
            // is called.
            fragment.viewModel.bindWx(loginInfo.openId!!, loginInfo.nickName!!, loginInfo.headImgUrl!!)
        }
        dialog.dismiss()
    }
}
