/*
 * Reports whether an activity holds a permission. Any status except PERMISSION_DENIED counts as
 * granted, and a null activity throws.
 */
package app.common

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionChecker {
    @JvmStatic
    fun hasPermission(activity: Activity?, permission: String): Boolean {
        return !(ContextCompat.checkSelfPermission(activity!!, permission) == PackageManager.PERMISSION_DENIED)
    }
}
