package app.ui.user.listeners

import android.widget.ImageView
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

class PhotoUploadCallback(private val fragment: UserProfileFragment) : UserProfileFragment.UploadAdapter.OnUploadActionListener {
    /**
     * Both the item and the add tile open the same chooser, and only when canPerformAction allows.
     */
    override fun onItemClick(v: ImageView, position: Int) { if (fragment.canPerformAction()) fragment.showUploadChooser() }

    override fun onAddClick(v: ImageView) { if (fragment.canPerformAction()) fragment.showUploadChooser() }
}
