package app.ext

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Short toast of a string resource. */
fun Context.toastRes(@StringRes resId: Int) {
    // Toast must be made on a thread with a Looper, normally the main one.
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

/** Short toast of a text. */
fun Context.toastMessage(msg: String) {
    // A null text is not accepted here; callers pass a String.
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
