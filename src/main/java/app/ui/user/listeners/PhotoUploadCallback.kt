/*
 * Sends both a tap on an upload thumbnail and a tap on the add button to the same upload chooser,
 * but only when the fragment's canPerformAction check passes.
 */
package app.ui.user.listeners

import android.widget.ImageView
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment
import cn.taldetix.pegasusinvest.ui.user.showChooseUpload

class PhotoUploadCallback(private val fragment: UserProfileFragment) : UserProfileFragment.UploadAdapter.OnUploadActionListener {
    override fun onItemClick(v: ImageView, position: Int) { if (fragment.canPerformAction()) showChooseUpload(fragment) }

    override fun onAddClick(v: ImageView) { if (fragment.canPerformAction()) showChooseUpload(fragment) }
}
