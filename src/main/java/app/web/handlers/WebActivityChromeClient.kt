/*
 * Connects WebView chrome events to WebActivity: full-screen video over the decor view, page title
 * and URL, the progress bar, and file choosing through the activity's imagePicker.
 * onShowCustomView stores customView, customViewContainer and customViewCallback on the activity,
 * and onHideCustomView leaves the undoing to exitCustomView.
 */
package app.web.handlers

import android.Manifest
import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import app.common.AppLogger
import app.common.CameraChoiceListener
import app.common.ImageFileCallback
import app.common.PermissionChecker
import app.network.api.parser.PercentParser
import cn.taldetix.pegasusinvest.ui.web.WebActivity
import com.lighthorse.tmzt.R

/**
 * WebChromeClient implement
 */
class WebActivityChromeClient(val activity: WebActivity) : WebChromeClient() {

    /**
     * An empty full-size frame is shown while video loads.
     */
    override fun getVideoLoadingProgressView(): View? {
        val frameLayout = FrameLayout(activity)
        frameLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return frameLayout
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view at a time: a second request is refused by reporting it hidden at
        // once.
        if (activity.customView != null) {
            callback.onCustomViewHidden()
            return
        }

        // The decor's transition scales and fades the container from 0 to 1 when added and 1 to 0
        // when removed, each over 500 ms with no start delay.
        val transition = LayoutTransition()
        val animIn = AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(null, "ScaleX", 0.0f, 1.0f),
                    ObjectAnimator.ofFloat(null, "ScaleY", 0.0f, 1.0f),
                    ObjectAnimator.ofFloat(null, "Alpha", 0.0f, 1.0f)
            )
        }
        transition.setAnimator(LayoutTransition.APPEARING, animIn)
        transition.setDuration(LayoutTransition.APPEARING, 500)

        val animOut = AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(null, "ScaleX", 1.0f, 0.0f),
                    ObjectAnimator.ofFloat(null, "ScaleY", 1.0f, 0.0f),
                    ObjectAnimator.ofFloat(null, "Alpha", 1.0f, 0.0f)
            )
        }
        transition.setAnimator(LayoutTransition.DISAPPEARING, animOut)
        transition.setDuration(LayoutTransition.DISAPPEARING, 500)
        transition.setStartDelay(LayoutTransition.APPEARING, 0)
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0)

        // Adding the container to the decor view makes it cover the whole window, and the
        // transition set above animates that add.
        val decor = activity.window.decorView as FrameLayout
        decor.layoutTransition = transition
        val customViewContainer = WebActivity.FullscreenHolder(activity)
        activity.customViewContainer = customViewContainer
        customViewContainer.addView(view, activity.layoutParams)
        decor.addView(customViewContainer, activity.layoutParams)

        // customView is what the guard at the top of this method reads, so it is set once the view
        // is in place.
        activity.customView = view
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.customViewCallback = callback
        activity.setLandscape(true)
    }

    override fun onHideCustomView() {
        activity.exitCustomView()
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        AppLogger.debug.a("web_title=$title")
        // keyFrom takes the page URL on every title, even one that is not shown.
        activity.keyFrom = view.url
        AppLogger.debug.a("web_page_url=${activity.keyFrom}")
        // Empty titles and those that PercentParser.isPercentDecode flags are not displayed.
        if (!TextUtils.isEmpty(title) && !PercentParser.isPercentDecode(title)) activity.setTitleText(title)
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        activity.progressBar.progress = progress
        // At 100 the bar hides after 200 ms; any lower value shows it.
        if (progress == 100) activity.progressBar.postDelayed({ activity.progressBar.visibility = View.GONE }, 200)
        else activity.progressBar.visibility = View.VISIBLE
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // The request is claimed by returning true on every path.
        activity.imagePicker?.let {
            for (acceptType in fileChooserParams.acceptTypes) {
                when {
                    acceptType.equals("image/*", true) -> {
                        // CameraChoiceListener receives the callback so the chosen source can
                        // deliver the file.
                        AlertDialog.Builder(it.activity).setTitle(R.string.dialog_select).setItems(R.array.upload_file,
                                CameraChoiceListener(it, filePathCallback)).show()
                        return true
                    }
                    acceptType.equals("video/*", true) -> {
                        // The callback is stored before any permission request, so it is in place
                        // whenever recording starts.
                        it.imageHelper.videoCallback = ImageFileCallback(it, filePathCallback)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Audio permission is asked first (request 88); camera (89) only once
                            // audio is granted; recording starts only with both.
                            if (!PermissionChecker.hasPermission(it.imageHelper.activity, Manifest.permission.RECORD_AUDIO)) {
                                ActivityCompat.requestPermissions(it.imageHelper.activity, arrayOf(Manifest.permission.RECORD_AUDIO), 88)
                            } else {
                                if (!PermissionChecker.hasPermission(it.imageHelper.activity, Manifest.permission.CAMERA)) {
                                    ActivityCompat.requestPermissions(it.imageHelper.activity, arrayOf(Manifest.permission.CAMERA), 89)
                                } else {
                                    it.imageHelper.recordVideo()
                                }
                            }
                        } else Log.e("ImageHelper", "当前系统版本不动态获取录音权限")
                        return true
                    }
                }
            }
            // No accept type matched (e.g. "*/*" or none): the chooser is cancelled.
            filePathCallback.onReceiveValue(null)
            return true
        }
        return true
    }
}
