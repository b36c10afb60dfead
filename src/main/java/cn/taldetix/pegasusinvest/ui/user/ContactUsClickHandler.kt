/*
 * One click listener class serves two views of ContactUsFragment, with mode picking the action.
 * Mode 0 dials whatever number the fragment last wrote into tv_cs_tel. Mode 1 saves at once if
 * storage permission is already held. Otherwise it requests the permission with request code 1,
 * and the fragment's onRequestPermissionsResult finishes the save once the permission is granted.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.Manifest
import android.view.View
import android.widget.TextView
import app.common.AppHelper
import app.common.PermissionChecker
import com.lighthorse.tmzt.R

// mode 0 calls the service phone number, mode 1 saves the QR code
class ContactUsClickHandler(private val mode: Int, private val fragment: ContactUsFragment) : View.OnClickListener {

    /**
     * Both actions do nothing unless the user is logged in.
     */
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                if (fragment.isLoggedIn()) {
                    // The number is read from the view rather than from data, so until the
                    // fragment's observer fills the view the text may be blank and the call is
                    // skipped.
                    val tel = fragment.requireView().findViewById<TextView>(R.id.tv_cs_tel).text.toString()
                    if (tel.isNotBlank()) {
                        AppHelper.instance.callPhone(fragment.requireActivity(), tel)
                    }
                }
            }
            1 -> {
                if (fragment.isLoggedIn()) {
                    var perm = true
                    if (!PermissionChecker.hasPermission(fragment.requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Request code 1 must match the branch in
                        // ContactUsFragment.onRequestPermissionsResult; that branch calls
                        // saveQrCodeToGallery after a grant.
                        fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                        // Clearing the flag defers the save to the permission callback instead of
                        // saving without permission.
                        perm = false
                    }
                    if (perm) {
                        fragment.saveQrCodeToGallery()
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
