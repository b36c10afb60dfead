/*
 * Handles the avatar source dialog. Choice 0 picks an existing image and any other choice takes a
 * photo, both through the fragment's image helper. Either way the resulting bitmap is kept on the
 * fragment as pendingBitmap and the file is passed to the view model for upload. When the image
 * helper is null, nothing happens.
 */
package app.ui.user.listeners

import android.content.DialogInterface
import android.graphics.Bitmap
import cn.taldetix.pegasusinvest.ui.user.UserProfileFragment
import cn.taldetix.pegasusinvest.utils.ImageHelper
import java.io.File

class AvatarSourceDialogClickListener(private val fragment: UserProfileFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when(which) {
            0 -> {
                fragment.imageHelper?.pickImage(object : ImageHelper.EmptyResultListener() {
                    override fun onImageResult(bitmap: Bitmap?, file: File?, expand: Boolean) {
                        // The bitmap is stored before the upload starts, and both the bitmap and
                        // the file are passed on without a null check.
                        fragment.pendingBitmap = bitmap
                        fragment.viewModel.uploadFile(file)
                    }
                }, false)
            }
            else -> {
                fragment.imageHelper?.takePhoto(object : ImageHelper.CameraCallback {
                    override fun onImageReady(bitmap: Bitmap?, file: File?, expand: Boolean) {
                        fragment.pendingBitmap = bitmap
                        fragment.viewModel.uploadFile(file)
                    }
                }, false)
            }
        }
    }
}
