/*
 * Shows customer-service contact details: a phone number, a WeChat name and a QR code image. Every
 * onResume asks UserViewModel to query the info again. The contactUsResult observer writes the
 * text fields and loads the QR image through Glide into a QrCodeImageTarget built with this
 * fragment. Clicks go to ContactUsClickHandler. The save path runs either from that handler or
 * from the permission callback, and it asks for confirmation in a one-item dialog before writing
 * qrCodeBitmap to MediaStore.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.network.api.RetrofitClient
import app.ui.user.listeners.QrCodeImageTarget
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.util.Status
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.lighthorse.tmzt.R
import kotlinx.coroutines.launch
import java.io.FileNotFoundException

class ContactUsFragment : BaseFragment() {

    /**
     * Built lazily on first use, from observeViewModel or onResume, with a factory that wraps the
     * Retrofit API service.
     */
    private val userViewModel: UserViewModel by lazy { ViewModelProvider(this, ViewModelFactory(
        ApiHelperImpl(
            RetrofitClient.apiService
        )
    )
    )[UserViewModel::class.java] }

    /**
     * Read only when the user confirms the save; while it is null, confirming saves nothing and
     * shows no toast.
     */
    var qrCodeBitmap: Bitmap? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_contact_us
    }

    override fun initViews(view: View?) {
        // Mode 0 on the phone row dials the number, and mode 1 on the QR image saves it.
        requireView().findViewById<ConstraintLayout>(R.id.cl_cs_tel).setOnClickListener(ContactUsClickHandler(0, this))
        requireView().findViewById<ImageView>(R.id.iv_cs_qr_code).setOnClickListener(ContactUsClickHandler(1, this))
    }

    override fun onViewDestroyed() {

    }

    override fun initData() {
    }

    override fun observeViewModel() {
        userViewModel.contactUsResult.observe(this, {
            when(it.status) {
                Status.ERROR -> showError(it.code, it.message)
                Status.SUCCESS -> {
                    val csInfo = it.data
                    if (csInfo != null) {
                        // These views are the source ContactUsClickHandler reads the number from,
                        // so dialling works only after a successful load.
                        requireView().findViewById<TextView>(R.id.tv_cs_tel).text = csInfo.phone
                        requireView().findViewById<TextView>(R.id.tv_cs_service).text = csInfo.wechatUserName
                        // Both Glide caches are bypassed, so each successful result fetches the QR
                        // image fresh from its URL.
                        val options = RequestOptions.fitCenterTransform().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        Glide.with(requireActivity()).asBitmap().load(csInfo.qrCodeUrl).apply(options)
                            .into(QrCodeImageTarget(this))
                    }
                }
                else -> { // loading
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                // A cancelled request can deliver empty arrays, which this check skips. Only index
                // 0 is examined because a single permission is requested.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveQrCodeToGallery()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the details reload each time the user returns to this screen.
        userViewModel.viewModelScope.launch {
            userViewModel.queryCustomerServiceInfo()
        }
    }

    fun saveQrCodeToGallery() {
        // Runs only when the user taps the dialog's single item, not when the dialog opens.
        val saveListener = DialogInterface.OnClickListener { _, _ ->
            qrCodeBitmap?.also {
                try {
                    MediaStore.Images.Media.insertImage(requireContext().contentResolver, it, "acme_brand.jpg", null)
                } catch (ex: FileNotFoundException) {
                    ex.printStackTrace()
                    // Returning from the also block skips the success toast when the insert
                    // throws.
                    return@also
                }
                showToast(R.string.save_picture_success)
            }
        }

        // The dialog is the confirmation step; dismissing it without a tap saves nothing.
        AlertDialog.Builder(context).setItems(arrayOf(getString(R.string.save_picture)), saveListener).create().show()
    }
}
