/*
 * Deletes the upload item at the position fixed when the listener was created, then tells the
 * adapter to redraw every row.
 */
package app.ui.user.listeners

import android.view.View
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment

class RemovePhotoClickListener(private val adapter: UserProfileFragment.UploadAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.items.removeAt(position)
        adapter.notifyDataSetChanged()
    }
}
