/*
 * Glide target for the contact page QR code. When the bitmap is ready, it is kept on the fragment
 * as qrCodeBitmap and shown in the iv_cs_qr_code image view.
 */
package app.ui.user.listeners

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import cn.taldetix.pegasusinvest.ui.user.ContactUsFragment
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lighthorse.tmzt.R

class QrCodeImageTarget(private val owner: ContactUsFragment) : CustomTarget<Bitmap>() {
    override fun onLoadCleared(placeholder: Drawable?) {
        // No op
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The bitmap is kept on the fragment as well as shown in the view.
        owner.qrCodeBitmap = resource
        val ivQrCode = owner.requireView().findViewById<ImageView>(R.id.iv_cs_qr_code)
        ivQrCode.setImageBitmap(resource)
    }
}
