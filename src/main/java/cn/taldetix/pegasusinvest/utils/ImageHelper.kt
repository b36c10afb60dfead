/*
 * Captures images and short videos for an Activity by launching the camera, the gallery picker,
 * the system crop screen or the video recorder with startActivityForResult. The host must forward
 * its onActivityResult and onRequestPermissionsResult calls here so the matching branch runs.
 * Request codes 10 to 13 select the branch: camera results go to the CameraCallback, gallery
 * results to the ResultListener and video to videoCallback. cameraMode and cropEnabled are set by
 * takePhoto or pickImage and decide how a later crop result is delivered. Bitmap decoding,
 * rotation and JPEG re-encoding run on anko doAsync workers, and results are posted back through
 * uiThread.
 */
package cn.taldetix.pegasusinvest.utils

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.common.AppHelper
import app.ext.toastMessage
import app.common.AppLogger
import app.common.FileUtils
import app.common.OverlayPermissionCallback
import app.common.PermissionChecker
import app.common.PermissionHelper
import app.common.PermissionResultCallback
import com.lighthorse.tmzt.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * 图片选取帮助类
 */
class ImageHelper @JvmOverloads constructor(
        activity: Activity?,
        cameraName: String? = null, cropName: String? = null
) {

    /**
     * Non-null copy of the constructor argument; init throws NullPointerException when the
     * argument is null.
     */
    val activity: Activity
    private var listener: ResultListener? = null
    private var callback: CameraCallback? = null
    var videoCallback: VideoCallback? = null
    /**
     * Overwritten by every takePhoto or pickImage call and read again when the result arrives, so
     * a second call made before the first result returns changes how that result is handled.
     */
    private var cropEnabled = false
    /**
     * True after takePhoto and false after pickImage; only the crop-result branch reads it, to
     * choose between the CameraCallback and the ResultListener.
     */
    private var cameraMode = false
    /**
     * Set only by recordVideo; the video-result branch dereferences it with !!, so recordVideo
     * must run on this instance before a REQUEST_CODE_FROM_VIDEO result arrives.
     */
    private var tempVideoFile: File? = null
    private var saveVideoFile:File? = null

    /** 裁剪操作之后保存裁剪的图片的uri  */
    private var outputUri: Uri? = null

    /**
     * Built in init and also used as the MediaStore DISPLAY_NAME when insertImageUri registers the
     * file.
     */
    private var cameraFileName: String = ""
    private var cropFileName:String = ""
    /**
     * Passed to the camera as EXTRA_OUTPUT, then overwritten in place with the rotated, re-encoded
     * JPEG.
     */
    private val cameraFile: File //  拍照文件，请求码为11
    /**
     * Receives the copied gallery image and the final crop result; the notify methods hand this
     * file out.
     */
    private val cropFile: File //  裁剪文件，请求码为12

    /** 手机拍摄的图片  */
    private var cameraUri: Uri? = null

    private val permissionHelper: PermissionHelper

    /**
     * On Android 11 (R) and above, a second-resolution timestamp suffix gives each instance its
     * own file names in the shared Pictures directory. Below R the names are fixed, for example
     * camera.jpg, so every instance reuses the same files.
     */
    init {
        var timeStamp = ""
        this.activity = activity ?: throw NullPointerException("param activity is null.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sp = SimpleDateFormat("_yyyyMMddHHmmss")
            val cal = Calendar.getInstance()
            timeStamp = sp.format(cal.time)
        }
        // A supplied name replaces the whole base name, so no timestamp is added to it; ".jpg" is
        // always appended.
        cameraFileName = (cameraName ?: "camera$timeStamp") + ".jpg"
        cropFileName = (cropName ?: "crop$timeStamp") + ".jpg"
        cameraFile = getCacheFile(cameraFileName)
        cropFile = getCacheFile(cropFileName)
        // Computed once here; the camera-crop path both reads the photo and crops through this
        // URI.
        cameraUri = getFileUri(cameraFile)
        permissionHelper = PermissionHelper(this.activity)
    }

    /**
     * 拍照，进入相机获取头像，可以选择裁剪
     */
    fun takePhoto(callback: CameraCallback?, enableCrop: Boolean) {
        // Without CAMERA permission, this only issues the request and returns. When the permission
        // is granted, onRequestPermissionsResult calls takePhoto again with the stored callback
        // and cropEnabled.
        var hasPermission = true
        // The state is stored before the permission check so that the retry after a grant can
        // reuse it.
        cameraMode = true
        this.callback = callback
        cropEnabled = enableCrop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionChecker.hasPermission(permissionHelper.activity, Manifest.permission.CAMERA)) {
                permissionHelper.requestPermissions(PERMISSION_REQUEST_CAMERA, Manifest.permission.CAMERA)
                hasPermission = false
            }
            if (hasPermission) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera writes the full-size photo into cameraFile, so the result intent's
                // data is not read later.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUriCompat(activity, cameraFile))
                activity.startActivityForResult(intent, REQUEST_CODE_FROM_CAMERA)
            }
        } else {
            // Below Android 6.0 (M), no intent is started and only an error is logged.
            Log.e(TAG, "当前系统版本不支持调用摄像头拍摄")
        }
    }

    /**
     * 录制视频，最长3秒
     *
     */
    fun recordVideo() {
        // Fixed names in the app cache, so each recording overwrites the previous one.
        tempVideoFile = FileUtils.getCacheFile(activity, "tmpVideo.mp4")
        saveVideoFile = FileUtils.getCacheFile(activity,"saveVideo.mp4")
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUriCompat(activity, tempVideoFile!!))
        // Quality 1 requests high quality, and the duration limit is given in seconds.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 3)
        activity.startActivityForResult(intent, REQUEST_CODE_FROM_VIDEO)
    }

    /**
     * 从相册获取图片，可以选择裁剪
     */
    fun pickImage(listener: ResultListener?, enableCrop: Boolean) {
        // Clears cameraMode so that a later crop result is routed to the ResultListener.
        cameraMode = false
        this.listener = listener
        cropEnabled = enableCrop
        val intent = Intent(Intent.ACTION_PICK)
        // The picked item's URI comes back as data.data in the REQUEST_CODE_FROM_ALBUM branch.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(intent, REQUEST_CODE_FROM_ALBUM)
    }

    /**Android11及以上转有效图片Uri*/
    private fun insertImageUri(file:File, displayName:String):Uri?{
        // From R, this inserts a MediaStore row that points at the file path and returns its
        // content URI, or null if the insert fails. Older versions get a plain file URI. The
        // result is used as the crop screen's EXTRA_OUTPUT.
        return if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DATA, file.absolutePath)
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }else{
            Uri.fromFile(file)
        }
    }

    /**
     * 裁剪指定的uri图片为指定大小的头像
     * 图片来源可以是本地的uri，也可以是拍摄头像之后返回的uri
     *
     * @param textureWidth  裁剪图片的宽度
     * @param textureHeight 裁剪图片的高度
     * @param requestCode   裁剪结果的请求码
     */
    private fun startCrop(uri: Uri, textureWidth: Int, textureHeight: Int, requestCode: Int) {
        val intent = Intent("com.android.camera.action.CROP")
        //setDataAndType第一个参数是图片的uri  第二个参数是显示的类型与input和output无关
        intent.setDataAndType(uri, "image/*")
        // These grants let the crop activity read the source URI and write to outputUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra("crop", "true")
        // 裁剪框的比例
        val aspectRatio = textureWidth / textureHeight
        intent.putExtra("aspectX", aspectRatio)
        intent.putExtra("aspectY", 1)

        // 裁剪后图片的大小
        intent.putExtra("outputX", textureWidth)
        intent.putExtra("outputY", textureHeight)
        intent.putExtra("scale", true)
        intent.putExtra("scaleUpIfNeeded", true)

        //图片裁剪后存储的uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        // With return-data false, the crop result is read from outputUri in the
        // REQUEST_CODE_FROM_CROP branch, not from intent extras.
        intent.putExtra("return-data", false)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("noFaceDetection", true) // no face detection

        activity.startActivityForResult(intent, requestCode)
    }


    /**
     * Returns true only when the result is OK and the request code is one of the four handled
     * here. Any other code, and every non-OK result, returns false, even after a callback has been
     * notified.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?):Boolean {
        if(resultCode == Activity.RESULT_OK) {
            when (requestCode) {//成功返回值
            REQUEST_CODE_FROM_ALBUM//从相册获取选择的图片
            -> try {
                // The listener sees the raw intent first, before any decoding starts.
                listener?.onActivityResult(requestCode, resultCode, data)
                // A missing URI is caught by the outer catch, which reports a null result.
                val uri = data?.data?:throw NullPointerException("uri is null")
                if (cropEnabled) { //如果裁剪,保存裁剪得到的图片
                    // The first doAsync argument is the error handler; it runs on the worker
                    // thread, so it posts the notification to the UI thread.
                    doAsync({ it.printStackTrace(); activity.runOnUiThread { notifyListener(null, cropEnabled) } }) {
                        // Copies the picked image into cropFile, then starts the crop on the
                        // original URI with outputUri as the target; the result returns as
                        // REQUEST_CODE_FROM_CROP.
                        val bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
                        saveBitmap(bitmap, cropFile, AppHelper.getFileSize(activity, uri))
                        uiThread {
                            outputUri = insertImageUri(cropFile, cropFileName)
                            startCrop(uri, IMAGE_WIDTH, IMAGE_HEIGHT, REQUEST_CODE_FROM_CROP)
                        }
                    }
                } else { // 适当控制原图过大，减轻系统压缩图片的内存，避免OOM
                    doAsync({ it.printStackTrace(); activity.runOnUiThread { notifyListener(null, cropEnabled) } }) {
                        var bitmap :Bitmap?=null
                        try {
                            var input: InputStream? = null
                            val onlyBoundsOptions = BitmapFactory.Options()
                            // The bounds-only pass reads the dimensions without allocating pixels.
                            // It consumes the stream, so the stream is reopened for the real
                            // decode.
                            input = activity.contentResolver.openInputStream(uri)
                            onlyBoundsOptions.inJustDecodeBounds = true
                            BitmapFactory.decodeStream(input, null, onlyBoundsOptions)
                            input?.close()
                            input = activity.contentResolver.openInputStream(uri)
                            val originalWidth = onlyBoundsOptions.outHeight
                            val originalHeight = onlyBoundsOptions.outWidth
                            var sampleSize = 1
                            //像素压缩
                            if (originalWidth > IMAGE_WIDTH || originalHeight > IMAGE_HEIGHT) {
                                sampleSize = 1
                                val halfWidth = originalWidth / 2
                                val halfHeight = originalHeight / 2
                                // The sample size stays a power of two, which BitmapFactory
                                // expects. For a 2560x2560 source the halves are 1280: sampleSize=1 passes
                                // and doubles to 2, 1280/2=640 passes and doubles to 4, then 320
                                // stops. The result is inSampleSize 4 and a 640x640 decode.
                                while (halfWidth / sampleSize >= IMAGE_WIDTH && halfHeight / sampleSize >= IMAGE_HEIGHT) {  //若超出最大宽高，则根据最大邊压缩图片
                                    sampleSize *= 2
                                }
                            }
                            onlyBoundsOptions.inSampleSize = sampleSize
                            //像素压缩
                            onlyBoundsOptions.inJustDecodeBounds = false
                            bitmap = BitmapFactory.decodeStream(input, null, onlyBoundsOptions)
                            input?.close()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // The original size picks the JPEG quality in saveBitmap. A failed decode
                        // throws here, and the doAsync handler then reports null.
                        val length = AppHelper.getFileSize(activity, uri)
                        AppLogger.debug.e("img_size","origin img_size=$length")
                        saveBitmap(bitmap ?: throw IOException("image not decoded"), cropFile, length)
                        uiThread {
                            AppLogger.debug.e("img_size","save img_size=${cropFile.length()}")
                            // A file over 1 MiB (1048576 bytes) after re-encoding is not
                            // delivered; the user only sees a toast, and the listener is not
                            // called.
                            if(cropFile.length()>1048576L) {
                                activity.toastMessage(activity.getString(R.string.hint_pic_oversize))
                            }else{
                                // Delivers cropFile with cropped false, even though no crop took
                                // place.
                                listener?.onImageResult(bitmap, cropFile, false)
                            }
                        }
                    }
                }
            } catch (e: Exception) {// 此处可能发生异常:Permission Denial: reading com.android.providers.media.MediaProvider(从相册获取图片)
                notifyListener(null, cropEnabled)
            }
            REQUEST_CODE_FROM_CAMERA  //拍摄照片返回成功
            -> {
                // Replaced on the crop path by insertImageUri; on the non-crop path it is set but
                // not read.
                outputUri = Uri.fromFile(cameraFile)
                if (cropEnabled) { //需要裁剪，进入后续的裁剪步骤
                    doAsync {
                        try { // 拍摄图片裁剪后保存的Uri
                            outputUri = insertImageUri(cameraFile, cameraFileName)
                            // 拍摄图片，读取图片角度
                            val picPath = cameraFile.path
                            // The EXIF angle must be read before saveBitmap re-encodes the file,
                            // because Bitmap.compress writes no orientation tag and the rotation
                            // is baked into the pixels instead.
                            val degree = readExifRotation(picPath)
                            // Reads through cameraUri, which is a FileProvider URI from Android
                            // 7.0 (N).
                            var tmpBitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, cameraUri)
                            //设置拍摄角度
                            if (degree > 0) {
                                tmpBitmap = rotateBitmap(tmpBitmap, degree)
                                AppLogger.debug.e(TAG, "==拍照图片旋转角度==$degree")
                            }
                            //保存拍摄得到的图片
                            saveBitmap(tmpBitmap, cameraFile,
                                    AppHelper.getFileSize(activity, cameraUri!!))
                            // The crop source is the rewritten, upright cameraFile, and the output
                            // goes to the MediaStore URI set above.
                            uiThread {
                                startCrop(cameraUri!!, IMAGE_WIDTH, IMAGE_HEIGHT, REQUEST_CODE_FROM_CROP)
                            }
                        } catch (ex: Exception) {
                            AppLogger.debug.d(TAG, "拍照裁剪异常", ex)
                            // Any failure in reading, rotating or saving reports a null bitmap
                            // with cropped true.
                            uiThread { notifyCallback(null, true) }
                        }
                    }
                } else {
                    try { //不需要裁切，则直接截取图片
                        doAsync({ it.printStackTrace(); activity.runOnUiThread { notifyCallback(null, false) } }) {
                            // Decodes at full size with no sampling, unlike the gallery path.
                            val tmpBitmap = BitmapFactory.decodeStream(activity.contentResolver.openInputStream(getFileUri(cameraFile)))
                            var returnBitmap: Bitmap?
                            val picPath = cameraFile.path
                            val degree = readExifRotation(picPath)
                            returnBitmap = tmpBitmap
                            if (degree > 0) {
                                returnBitmap = rotateBitmap(tmpBitmap, degree)
                                AppLogger.debug.e(TAG, "==拍照图片旋转角度==$degree")
                            }
                            // Passing 0 makes saveBitmap size the quality from cameraFile's
                            // current length. For example, a 3145728-byte photo gives
                            // 104857600/3145728 = 33.
                            saveBitmap(returnBitmap, cameraFile, 0)
                            uiThread {
                                // With cropEnabled false, notifyCallback attaches cameraFile to
                                // the non-null bitmap.
                                notifyCallback(returnBitmap, false)
                            }
                        }
                    } catch (e1: Exception) {
                        // Reached only if scheduling throws; decoding errors go to the doAsync
                        // handler.
                        e1.printStackTrace()
                        notifyCallback(null, false)
                    }
                }
            }
            REQUEST_CODE_FROM_CROP //裁剪图片返回
            -> {

                // When outputUri is null, no crop output can be read, so the else branch reports
                // null with cropped true.
                outputUri?.let {
                    try {
                        // The handler picks the receiver by cameraMode, matching the success path
                        // below.
                        doAsync({ it.printStackTrace(); activity.runOnUiThread { if (cameraMode) notifyCallback(null, true) else notifyListener(null, true) } }) {
                            val tmpBitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, outputUri)
                            //保存裁剪得到的图片
                            saveBitmap(tmpBitmap, cropFile, AppHelper.getFileSize(activity, outputUri!!))
                            uiThread {
                                // On the camera path, notifyCallback attaches cropFile because
                                // cropEnabled is true.
                                if (cameraMode) notifyCallback(tmpBitmap, true) else listener?.onImageResult(tmpBitmap, cropFile, true)
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }?:let{ //Uri为空时
                    if (cameraMode) {
                        notifyCallback(null, true)
                    } else {
                        notifyListener(null, true)
                    }
                }
            }
            REQUEST_CODE_FROM_VIDEO ->{
                val length = tempVideoFile!!.length()
                AppLogger.debug.e("video_app", "原文件大小=$length")
                // The limit is 5 * 1024 * 1024 = 5242880 bytes; a larger recording produces no
                // callback.
                if (length <= 5 * 1024 * 1024) {//未超过大小限制
                    videoCallback?.onVideoResult(tempVideoFile)
                }
            }
            else                    -> return false
            }
            return true
        } else {
            // On cancel or failure, the album code passes the raw result to the listener, the
            // camera code reports a null image and the video code reports null. A cancelled crop
            // notifies no one.
            if(requestCode== REQUEST_CODE_FROM_ALBUM)listener?.onActivityResult(requestCode,resultCode,data)
            else if(requestCode== REQUEST_CODE_FROM_CAMERA)callback?.onImageReady(null, null, false)
            else if(requestCode== REQUEST_CODE_FROM_VIDEO)videoCallback?.onVideoResult(null)
        }
        return false
    }

    /**
     * Each permission is reported separately through the local callback, which decides by request
     * code what to retry.
     */
    fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>, grantResults: IntArray?
    ) {
        // grantResults is asserted non-null and indexed in parallel with permissions.
        val results = grantResults!!
        val callback: PermissionHelper.PermissionCallback = object : PermissionHelper.PermissionCallback {
            override fun onResult(requestCode: Int, resultCode: Int, permission: String?) {
                // When RECORD_AUDIO is granted, CAMERA is requested under code 89 if it is
                // missing, so both permissions are held before recordVideo runs.
                if (requestCode == 88) { //录像权限
                    if (resultCode == PackageManager.PERMISSION_GRANTED && Manifest.permission.RECORD_AUDIO == permission) {//RECORD_AUDIO 权限请求回调 已授权
                        if (!PermissionChecker.hasPermission(activity, Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 89)
                        } else {
                            recordVideo()
                        }
                    } else if (resultCode == PackageManager.PERMISSION_DENIED && Manifest.permission.RECORD_AUDIO == permission) { //RECORD_AUDIO 权限请求回调  没有权限
                        videoCallback?.onVideoResult(null)
                    }
                } else if (requestCode == 89) {//camera权限请求回调
                    if (resultCode == PackageManager.PERMISSION_GRANTED && Manifest.permission.CAMERA == permission) {
                        recordVideo()
                    }//无照相权限
                    else if (resultCode == PackageManager.PERMISSION_DENIED && Manifest.permission.CAMERA == permission) {
                        videoCallback?.onVideoResult(null)
                    }
                } else { //CAMERA权限请求回调
                    if (resultCode == PackageManager.PERMISSION_GRANTED && Manifest.permission.CAMERA == permission) {
                        takePhoto(this@ImageHelper.callback, cropEnabled)
                    }
                }
            }
        }
        val size = permissions.size
        for (i in 0 until size) {
            val perm = permissions[i]
            // Granted permissions go straight to onResult, whatever the request code.
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                callback.onResult(requestCode, PackageManager.PERMISSION_GRANTED, perm)
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE == perm && requestCode == PERMISSION_REQUEST_STORAGE) {
                // shouldShowRequestPermissionRationale is false when the permission was denied
                // with "don't ask again". In that case an explanation dialog is shown instead of
                // reporting the denial directly.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(permissionHelper.activity, perm)) {
                    permissionHelper.showAuthorizationDialog("为体验流畅，需获取用于临时图片等缓存信息的存储权限", PermissionResultCallback(permissionHelper, callback, requestCode, PackageManager.PERMISSION_DENIED, perm))
                } else {
                    callback.onResult(requestCode, PackageManager.PERMISSION_DENIED, perm)
                }
            } else if (Manifest.permission.CAMERA == perm && requestCode == PERMISSION_REQUEST_CAMERA) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(permissionHelper.activity, perm)) {
                    permissionHelper.showAuthorizationDialog("为方便更换头像，需获取手机摄像权限", PermissionResultCallback(permissionHelper, callback, requestCode, PackageManager.PERMISSION_DENIED, perm))
                } else {
                    callback.onResult(requestCode, PackageManager.PERMISSION_DENIED, perm)
                }
            } else if (Manifest.permission.CALL_PHONE == perm && requestCode == PERMISSION_REQUEST_OVERLAY) {
                // CALL_PHONE under the overlay request code always opens the overlay explanation
                // dialog, with no rationale check.
                permissionHelper.showAuthorizationDialog("想要及时收到通知栏信息，需获取手机悬浮窗权限", OverlayPermissionCallback(permissionHelper, callback, requestCode))
            } else { //匹配权限请求码失败统一进行拒绝回调
                // Any unmatched permission and code combination is reported as denied.
                callback.onResult(requestCode, PackageManager.PERMISSION_DENIED, perm)
            }
        }
    }

    /**
     * 读取拍摄图片的旋转角度，以便显示正确的图片样式
     * 返回的角度（度数）
     */
    private fun readExifRotation(path: String): Int {
        // Returns 90, 180 or 270 only for the three pure rotation tags. Flips, transposes, a
        // missing tag and an IOException all give 0, and callers skip rotation at 0.
        var exifInterface: ExifInterface? = null
        try {
            exifInterface = ExifInterface(path)
            val orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return 0
    }


    /**
     * 旋转图片
     *
     * @param orientationDegree 图片需要旋转的角度 ，90，180，270
     */
    private fun rotateBitmap(origin: Bitmap, orientationDegree: Int): Bitmap {
        // filter true smooths the rotated pixels; a 90 or 270 turn swaps width and height.
        val m = Matrix()
        m.postRotate(orientationDegree.toFloat())
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(origin, 0, 0, origin.width,
                    origin.height, m, true)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        if (bitmap == null) {
            bitmap = origin
        }
        // The input is recycled only when a new bitmap was created, so callers must use the return
        // value rather than the bitmap they passed in.
        if (origin != bitmap) {
            origin.recycle()
        }
        return bitmap
    }

    private fun notifyCallback(bitmap: Bitmap?, flag: Boolean) {
        // The file is null whenever the bitmap is null. Otherwise it is cropFile when cropping was
        // requested and cameraFile when it was not.
        callback?.onImageReady(bitmap, if (bitmap == null) null else if (cropEnabled) cropFile else cameraFile, flag)
    }

    private fun notifyListener(bitmap: Bitmap?, flag: Boolean) {
        // The bitmap argument is never forwarded; it only decides whether cropFile is attached.
        // Every call shown here passes null, so the file is null too.
        listener?.onImageResult(null, bitmap?.let { cropFile }, flag)
    }

    /**
     * 保存即将取得的或处理过的图片
     */
    private fun saveBitmap(bitmap: Bitmap?, file: File, oldSize: Long) {
        // The quality is 104857600/oldSize above 1 MiB, for example 2097152 bytes gives 50 and
        // 10485760 bytes gives 10, and a fixed 80 at or below 1 MiB. An oldSize of 0 falls back to
        // the target file's current length, which is 0 for a new file, so the quality is 80.
        if (!file.exists()) {
            file.createNewFile()
        }
        var oldSize = oldSize
        if (oldSize == 0L) { //输入原图片大小参数为0，重新获取图片大小
            oldSize = file.length()
        }
        val quality = if (oldSize > 1048576L) (104857600L / oldSize).toInt() else 80
        try {
            val fos = FileOutputStream(file)
            // Only IOException is caught, so a null bitmap's NullPointerException reaches the
            // caller's handler.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, quality, fos)
            fos.flush()
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun getCacheFile(name: String): File {
        // From R the file lives in the shared public Pictures directory; below R it goes in the
        // app cache through FileUtils.
        return if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + name)
        }else {
            FileUtils.getCacheFile(activity, name)
        }
    }

    private fun getFileUri (file: File):Uri{
        val context :Context= activity
        // From N, FileProvider.getUriForFile requires that the authority match a provider
        // registered by the app and that the file lie in one of its configured paths, or it throws
        // IllegalArgumentException.
        return if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N) Uri.fromFile(file)
        else FileProvider.getUriForFile(context,context.packageName + ".fileProvider", file)
    }

    /** 7.0及以上通过FileProvider获取文件Uri  */
    private fun getFileUriCompat(context: Context, file: File): Uri {
        // Used for EXTRA_OUTPUT targets handed to the camera and video recorder, which need a
        // shareable URI from N.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.applicationInfo.packageName + ".fileProvider", file)
        } else {
            Uri.fromFile(file)
        }
    }


   /**
    * onActivityResult receives every album result, including cancellations; onImageResult receives
    * the final image or nulls on failure.
    */
   interface ResultListener {

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

        /**
         * 返回图片相关的信息，主要用于上传图片
         *
         * @param bitmap    bitmap格式
         * @param file      file格式
         * @param cropped   是否经过裁剪
         */
        fun onImageResult(bitmap: Bitmap?, file: File?, cropped: Boolean)

    }

    /**
     * A no-op base class, so that callers can override only the method they need.
     */
    open class EmptyResultListener : ResultListener {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
        override fun onImageResult(bitmap: Bitmap?, file: File?, cropped: Boolean) {}

    }

    /**
     * 获取拍摄的头像
     */
    interface CameraCallback {

        /**
         * 拍摄图片检查之后的回调
         *
         * @param bitmap   bitmap格式
         * @param cropped  是否经过裁剪
         */
        fun onImageReady(bitmap: Bitmap?, file: File?, cropped: Boolean)
    }

    /**
     * Receives null after a denied permission or a cancelled recording, and tempVideoFile after a
     * recording of at most 5 MiB.
     */
    interface VideoCallback{
        fun onVideoResult(file: File?)
    }

    /**
     * The activity request codes (10 to 13) differ from the permission request codes (100 to 102,
     * plus 88 and 89 used inline), so the two result paths never collide.
     */
    companion object {

        private val TAG = "ImageHelper"

        /** 相机请求码  */
        private const val REQUEST_CODE_FROM_CAMERA = 11

        /** 相册请求码  */
        private const val REQUEST_CODE_FROM_ALBUM = 10
        private const val REQUEST_CODE_FROM_CROP = 12
        private const val REQUEST_CODE_FROM_VIDEO = 13

        private const val PERMISSION_REQUEST_STORAGE = 100  //申请存储权限请求码
        private const val PERMISSION_REQUEST_CAMERA = 101  //申请camera权限请求码
        private const val PERMISSION_REQUEST_OVERLAY = 102  //申请悬浮窗权限请求码

        /**
         * Used both as the crop output size and as the threshold above which gallery images are
         * downsampled.
         */
        private const val IMAGE_WIDTH = 640
        private const val IMAGE_HEIGHT = 640
    }
}
