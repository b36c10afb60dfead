/*
 * Forwards a tap on an upload row to the adapter's thumbnail listener as an item click, passing
 * the holder's thumbnail view and the captured position.
 */
package app.ui.user.listeners

import android.view.View
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

class UploadItemClickListener(private val adapter: UserProfileFragment.UploadAdapter, private val holder: UserProfileFragment.UploadAdapter.ViewHolder, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.thumbnailListener?.onItemClick(holder.thumbnailView, position)
    }
}
