/*
 * Forwards a tap to the adapter's thumbnail listener as an add click, passing the holder's
 * thumbnail view; nothing happens when no listener is set.
 */
package app.ui.user.listeners

import android.view.View
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

class UploadPreviewClickListener(private val adapter: UserProfileFragment.UploadAdapter, private val holder: UserProfileFragment.UploadAdapter.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.thumbnailListener?.onAddClick(holder.thumbnailView)
    }
}
