/*
 * Holds the activity, an ImageHelper and an optional pendingResult shared by the listener classes,
 * which report cancellation to it with code -1.
 */
package app.common

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import app.ui.callbacks.FragmentCallback
import cn.taldetix.pegasusinvest.utils.ImageHelper

/**
 * 为文件选择提供图片来源：相册或相机。
 */
internal class ImagePicker(val activity: Activity) {

    var pendingResult : FragmentCallback<Int>? = null
    val imageHelper = ImageHelper(activity, "temp1", "temp2")

    companion object {
        fun dispatchChoice(picker: ImagePicker, callback: ValueCallback<Array<Uri>>?, choice: Int) {
            // Choice 0 opens the gallery and answers through ActivityResultListener. Any other
            // value takes a photo and answers through ImageResultCallback.
            if (choice == 0) {
                picker.imageHelper.pickImage(ActivityResultListener(picker, callback), false)
            } else {
                picker.imageHelper.takePhoto(ImageResultCallback(picker, callback), false)
            }
        }
    }

}
