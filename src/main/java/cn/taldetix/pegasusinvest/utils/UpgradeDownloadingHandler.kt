/*
 * Downloads an upgrade package into the app's private files directory, resuming partial downloads,
 * shows progress in a dialog and opens the package installer when done; a URL not ending in "apk"
 * is opened as a link instead. The constructor classifies the URL and builds the dialog without
 * showing it, then start() works on a background thread, compares the new URL, size and progress
 * with the values kept in SharedPreferences under "url", "file_length" and "percent", and starts
 * one thread running UpgradeDownloadTask with this object. downloadFile reports each state through
 * sendProgressMessage to DownloadHandler as msg.what codes: 1 progress, 2 done, 3 interrupted, 4
 * retrying, -1 failed. DownloadHandler updates the progress bar, and on code 2 closes the dialog
 * and calls installApk.
 */
package cn.taldetix.pegasusinvest.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.common.AppHelper
import app.common.AppLogger
import app.common.UpgradeCancelListener
import app.common.UpgradeDownloadTask
import app.network.api.CoroutineLauncher
import app.ui.callbacks.widgets.ClickForwarder
import app.ui.callbacks.widgets.LoadingButtonHolder
import com.lighthorse.tmzt.R
import org.jetbrains.anko.doAsync
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class UpgradeDownloadingHandler {

    /**
     * Built in the constructor as a DownloadHandler; every state change from the download thread
     * is posted through it, so dialog and toast work runs on the looper of the thread that created
     * this object.
     */
    var handler: Handler

    var downloadDialog: LoadingButtonHolder? = null

    var alertDialog: android.app.AlertDialog? = null

    /**
     * Set only in start() and only when null, so a second start() while a thread exists does not
     * launch another; cleared by cancelDownload and by the failure message.
     */
    var downloadThread: Thread? = null

    private var context: Context

    /**
     * The URL actually downloaded: loaded from the saved "url" preference in start() and replaced
     * by sourceUrl when the two differ.
     */
    var remoteUrl: String? = null
    private var sourceUrl: String? = null
    var fileName: String? = null

    /**
     * Last computed progress; it is saved on interruption or failure so the next run can tell
     * whether the partial file is worth resuming.
     */
    private var percent: Int = 0

    private var apkFile: File? = null
    private var isApk: Boolean = true
    /**
     * Read after every chunk in downloadFile's loop; setting it makes the loop throw
     * InterruptedException and end with code 3.
     */
    var cancelled: Boolean = false

    constructor(context: Context, _url: String, forced: Boolean) {
        this.context = context
        this.sourceUrl = _url
        handler = DownloadHandler(this)

        // An empty URL, or one not ending in "apk" in any letter case, makes start() open the link
        // rather than download it; for example "…/app.APK" counts as a package.
        isApk = if (TextUtils.isEmpty(_url)) {
            false
        } else {
            _url.toLowerCase().endsWith("apk")
        }
        if (isApk) {
            downloadDialog = LoadingButtonHolder(context).apply {
                // A forced upgrade disables the cancel button, and because setCancelable reads
                // isEnabled, the back key cannot dismiss the dialog either.
                if (forced) isEnabled = false

                clickListener = UpgradeCancelListener(this@UpgradeDownloadingHandler)
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_update_progress, null)
                progressBar = view.findViewById(R.id.pb_downloading)
                button = view.findViewById(R.id.btn_download_cancel)
                button!!.setOnClickListener(ClickForwarder(this))
                val dialog = android.app.AlertDialog.Builder(context)
                        .setView(view)
                        //强制更新设置dialog不能返回.
                        .setCancelable(isEnabled)
                        //不在此处show，下载开始时显示。
                        .create()

                dialog.window?.let { window ->
                    //对话框宽度为屏幕宽度减去左右各60dp的边距
                    val params = window.attributes
                    params.apply {
                        // Width is the screen width minus 120dp rounded to pixels; at density 3 on
                        // a 1080px-wide screen that is 1080 - 360 = 720px.
                        width = context.resources.displayMetrics.widthPixels -
                                (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f * 2, context.resources.displayMetrics) + 0.5).toInt()
                    }
                    window.attributes = params
                }
                dialog.window!!.decorView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent)) //设置背景全透明

                alertDialog = dialog
            }
        }
    }


    //删除已下载的文件
    private fun deleteOldFile(remoteUrl: String) {
        // Takes the text after the last slash, so "…/dl/app-2.apk" gives "app-2.apk", the same
        // name prepareTargetFile derives, so the file deleted here is the one downloaded for that
        // URL.
        val fileName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1)
        //跟上次的url对应的文件删除
        val file = File(getDownloadDir(), fileName)
        if (file.exists() && file.delete()) {
            AppLogger.debug.i("Upgrade", "0已删除当前文件 ${this.fileName}")
        }
    }

    //取消下载
    fun cancelDownload() {
        // Dismisses the dialog, sets the cancel flag the download loop checks, then interrupts and
        // forgets the thread so start() may create a new one.
        if (alertDialog != null) {
            alertDialog?.dismiss()
            alertDialog = null
        }
        onFinished()
        cancelled = true

        if (downloadThread != null) {
            downloadThread!!.interrupt()
            downloadThread = null
        }
    }


    //检查是否已经下载完毕
    private fun isDownloaded(remoteUrl: String): Boolean {
        // Counts as complete only when the local file length equals the saved "file_length" (e.g.
        // both 5,000,000); a shorter file is deleted when the saved percent is 0 or 100, since
        // neither marks a resumable partial download.
        val fileName = remoteUrl.substring(this.remoteUrl!!.lastIndexOf("/") + 1)
        val file = File(getDownloadDir(), fileName)
        if (file.exists()) {
            val duplicatedDownloaded = file.length() == fileLength.toLong()
            //当文件存在，并且已经下载的长度 = 服务器端告知的文件长度， 说明已经下载完毕
            if (duplicatedDownloaded) {
                return true
            } else {
                //保存的进度为0或100时，删除文件后重新下载
                if (savedPercent == 0 || savedPercent == 100) {
                    if (file.delete()) {
                        AppLogger.debug.i("Upgrade", "下载失败，已删除当前文件 $fileName")
                    }
                }
            }
        }
        return false
    }


    //获取App默认下载文件夹路径（私有存储目录）
    private fun getDownloadDir(): File {
        return context.filesDir
    }

    /**
     * Returns 0 when nothing has been saved yet; start() writes -1 when switching to a new URL.
     */
    private val fileLength: Int
        get() = prefs.getInt("file_length", 0)

    private val savedPercent: Int
        get() = prefs.getInt("percent", 0)

    /**
     * Preferences file named after the package; it holds the keys "url", "file_length" and
     * "percent".
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * Must run before the download thread starts, because downloadFile builds its File from
     * fileName and later reads apkFile with "!!".
     */
    private fun prepareTargetFile() {
        fileName = remoteUrl!!.substring(remoteUrl!!.lastIndexOf("/") + 1)
        apkFile = File(getDownloadDir(), fileName)
    }

    //下载文件，支持断点续传，并发送进度消息。
    fun downloadFile(remoteUrl: String) {
        try {
            //如果本地已有部分文件，读取其长度，设置http请求头中的Range继续下载
            val file = File(getDownloadDir(), fileName)
            var fileLength = file.length()//文件的字节长
            // Local bytes with no recorded progress are not trusted, so the file is deleted and
            // the download restarts from byte 0.
            if (fileLength > 0 && savedPercent == 0) {
                if (file.delete()) {
                    AppLogger.debug.i("Upgrade", "已下载过部分内容，但缓存进度为0，重新开始下载 $fileName")
                }
                fileLength = 0
            }
            val url = URL(remoteUrl)
            // This first connection only reads Content-Length and is then disconnected;
            // contentLength is -1 when the server does not report a size.
            val connection = url.openConnection().apply { connectTimeout = 10000; readTimeout = 10000 }
            val completeFileSize = connection.contentLength//服务器端文件的字节长
            (connection as? HttpURLConnection)?.disconnect()

            // A local file larger than the server's size cannot be a prefix of it, so it is
            // discarded and the download starts over.
            if (fileLength > completeFileSize && completeFileSize != -1) {
                if (file.delete()) {
                    AppLogger.debug.i("Upgrade", "文件长度超过可下载大小，删除文件重新开始下载 $fileName")
                }
                fileLength = 0
            }
            // Local length already equals the server size, so code 2 is sent and installation
            // follows without any transfer.
            if (completeFileSize.toLong() == fileLength) {
                //已经下载完毕，不用再下载了
                sendProgressMessage(2, 0)
                return
            }
            // Without a known size progress and completion cannot be checked, so this is reported
            // as failure -2.
            if (completeFileSize == -1) {
                sendProgressMessage(-1, -2)
                return
            }
            // Stores the server size for later start() and isDownloaded comparisons;
            // saveFileLength skips the write when the value is unchanged.
            saveFileLength(completeFileSize)

            //执行到这里，说明 文件长度 < 可下载大小，还可以继续下载，或者尚未下载
            val httpURLConnection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                // Requests only the missing bytes; with 1,000,000 of 5,000,000 already local the
                // header is "bytes=1000000-5000000".
                addRequestProperty("Range", "bytes=" + fileLength + "-" + completeFileSize)
            }

            val inputStream = httpURLConnection.inputStream
            var randomAccessFile: RandomAccessFile? = null

            try {
                if (inputStream != null) {
                    randomAccessFile = RandomAccessFile(file, "rw")
                    // Positions the writer at the end of the existing bytes so the ranged response
                    // is appended rather than written over the start.
                    randomAccessFile.seek(fileLength)//将写文件的指针移到上次写的地方
                    val buf = ByteArray(2 * 1024)
                    var read = 0
                    var total = fileLength.toFloat()
                    while ((inputStream.read(buf).also { read = it }) != -1) {
                        randomAccessFile.write(buf, 0, read)
                        total += read.toFloat()
                        // Percent counts bytes already on disk, so resuming at 2,500,000 of
                        // 5,000,000 starts at 50 rather than 0.
                        percent = (total * 100 / completeFileSize.toFloat()).toInt()
                        sendProgressMessage(1, percent)

                        TimeUnit.MICROSECONDS.sleep(10L)

                        // Cancellation is checked once per 2 KB chunk; the exception skips the
                        // size check and lands in the InterruptedException handler below.
                        if (cancelled) throw InterruptedException()
                    }
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (th: Throwable) {
                        //忽略关闭时的异常
                    }
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close()
                }
                httpURLConnection.disconnect()
            }
            AppLogger.error.e("download_file", "ContentLength=$completeFileSize, apk_size=${apkFile!!.length()}")
            // A final size different from Content-Length sends code 4, deletes the file and calls
            // downloadFile again from byte 0; each further mismatch repeats this.
            if (completeFileSize.toLong() != apkFile!!.length()) {
                AppLogger.error.reportError("download_file_error==>>ContentLength=$completeFileSize, apk_size=${apkFile!!.length()}")
                AppLogger.error.e("download_file", "=删掉已下载的文件，重新下载=")
                sendProgressMessage(4, 0)
                //删除已下载的文件重新下载
                deleteOldFile(remoteUrl)
                downloadFile(remoteUrl)
                return
            }
            sendProgressMessage(2, 0)
            // Saving 100 lets a later start() accept the complete file through isDownloaded, or
            // delete it if its length no longer matches.
            savePercent(100)
        } catch (ex: InterruptedException) {
            // Progress is saved so a later run can resume from the partial file instead of
            // restarting.
            sendProgressMessage(3, 0)
            savePercent(percent)
            AppLogger.debug.d("Upgrade", "下载中断。", ex)
            onFinished()
        } catch (ex: FileNotFoundException) {
            // Arg -2 marks a missing file and -3 below a general I/O error; DownloadHandler
            // handles both through its -1 branch with the same toast.
            sendProgressMessage(-1, -2)
            savePercent(percent)
            AppLogger.debug.d("Upgrade", "下载文件找不到异常。", ex)
            onFinished()
        } catch (ex: IOException) {
            sendProgressMessage(-1, -3)
            savePercent(percent)
            AppLogger.debug.d("Upgrade", "IO异常。", ex)
            onFinished()
        }
    }


    private fun saveFileLength(fileLength: Int) {
        if (this.fileLength != fileLength) {
            prefs.edit().putInt("file_length", fileLength).apply()
        }
    }

    private fun savePercent(percent: Int) {
        prefs.edit().putInt("percent", percent).apply()
    }

    /**
     * 发送下载进度消息
     *
     * @param what     下载状态
     * @param progress 下载进度
     */
    private fun sendProgressMessage(what: Int, progress: Int) {
        // Reuses a pooled Message: what carries the state code and arg1 the progress value.
        with(handler.obtainMessage()) {
            this.what = what
            this.arg1 = progress
            handler.sendMessage(this)
        }
    }

    fun onFinished() {
    }

    fun start() {
        if (isApk) {
            if (alertDialog != null) {
                alertDialog!!.show()
            }
            // Runs on a background thread because the size checks below open network connections.
            doAsync {
                // Yields "" when no earlier download URL was saved.
                remoteUrl = prefs.getString("url", "") //取本地之前下载的版本文件的下载地址
                if (sourceUrl.isNullOrEmpty()) {
                    //服务器端没有传下载地址，直接取自己的
                    if (isDownloaded(remoteUrl!!)) {
                        prepareTargetFile()
                        sendProgressMessage(2, 0)
                        return@doAsync
                    }
                } else {//之前的下载地址 和 这次的下载地址 对比是否一样。
                    // Same URL in any letter case: the server size is fetched again, and if it
                    // differs from the saved length the old file is treated as a different package
                    // and deleted.
                    if (sourceUrl.equals(remoteUrl, true)) {
                        //查看是否同一个apk文件
                        try {
                            val url = URL(remoteUrl)
                            val connection = url.openConnection()
                            connection.connectTimeout = 10000
                            connection.readTimeout = 10000
                            val completeFileSize = connection.contentLength
                            (connection as? HttpURLConnection)?.disconnect()
                            if (completeFileSize != fileLength) {
                                //不是同一个文件
                                deleteOldFile(remoteUrl!!)
                                saveFileLength(completeFileSize)
                                savePercent(0)
                            } else {
                                if (isDownloaded(remoteUrl!!)) {
                                    prepareTargetFile()
                                    sendProgressMessage(2, 0)
                                    return@doAsync
                                }
                            }
                        } catch (ex: Exception) {
                            // A failed size check is only logged; execution still falls through to
                            // prepareTargetFile and starts the download.
                            AppLogger.debug.d("Upgrade", "下载异常了。", ex)
                        }
                    } else {
                        //使用新的下载地址
                        deleteOldFile(remoteUrl!!)

                        // Saving -1 lets no real server size match, so the old length cannot mark
                        // the new file as complete.
                        saveFileLength(-1)

                        savePercent(0)
                        remoteUrl = sourceUrl
                        prefs.edit().putString("url", remoteUrl).apply()
                    }
                }
                prepareTargetFile()

                // The null check is what keeps start() from running two download threads at once.
                if (downloadThread == null) {
                    downloadThread = Thread(UpgradeDownloadTask(this@UpgradeDownloadingHandler))
                    downloadThread!!.start()
                }
            }

        } else {
            // Non-package links go to AppHelper.openUrl only when CoroutineLauncher.isValidUrl
            // accepts them; otherwise an error toast is shown.
            if (CoroutineLauncher.isValidUrl(sourceUrl)) {
                AppHelper.openUrl(context, sourceUrl)
            } else {
                Toast.makeText(context, R.string.error_url, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        fun installApk(handler: UpgradeDownloadingHandler) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // 安装应用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android7.0以上使用FileProvider获取文件地址
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                val uri = FileProvider.getUriForFile(handler.context, "com.lighthorse.tmzt.fileProvider", handler.apkFile!!)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                handler.apkFile!!.setReadable(true, false) // 私有目录中的安装包须对安装器可读
                intent.setDataAndType(Uri.fromFile(handler.apkFile), "application/vnd.android.package-archive")
            }
            handler.context.startActivity(intent)
        }
    }

    /**
     * 下载进度消息处理类
     *
     */
    class DownloadHandler(parent: UpgradeDownloadingHandler) : Handler() {

        /**
         * Points back to the handler whose dialog, context, fileName and thread each message acts
         * on.
         */
        var owner: UpgradeDownloadingHandler = parent

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                //下载中
                1 -> {
                    // Progress arrives in arg1, 0 to 100, and only moves the bar.
                    val percent = msg.arg1
                    owner.downloadDialog?.let { dialog ->
                        dialog.progressBar?.progress = percent
                    }
                }
                //重新下载
                4 -> {
                    Toast.makeText(owner.context, R.string.download_retry, Toast.LENGTH_SHORT).show()
                }
                //下载完毕
                2 -> {

                    owner.downloadDialog?.let { dialog ->
                        dialog.progressBar?.progress = 100
                    }

                    //外部存储未挂载时，重新读写一遍已下载的文件
                    if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                        try {
                            val inputStream = owner.context.openFileInput(owner.fileName)
                            val outStream = ByteArrayOutputStream()
                            val buffer = ByteArray(1024)
                            var len = 0
                            while ((inputStream.read(buffer).also { len = it }) != -1) {
                                outStream.write(buffer, 0, len)
                            }
                            inputStream.close()

                            val outputStream = owner.context.openFileOutput(owner.fileName, Context.MODE_PRIVATE)
                            outputStream.write(outStream.toByteArray())
                            outputStream.flush()
                            outputStream.close()
                            outStream.close()
                        } catch (ex: Exception) {
                            AppLogger.debug.d("Upgrade", "检测权限异常。", ex)
                        }

                    }
                    // Dismissing and cancelling first closes the dialog and clears the thread
                    // before the installer activity starts.
                    owner.cancelDownload()
                    //安装应用程序
                    installApk(owner)
                }
                //下载中断
                3 -> {
                }
                //下载失败
                -1 -> {
                    // Unlike the default branch, this stops the download thread but leaves the
                    // dialog open.
                    Toast.makeText(owner.context, R.string.download_fail, Toast.LENGTH_SHORT).show()
                    owner.cancelled = true
                    if (owner.downloadThread != null) {
                        owner.downloadThread!!.interrupt()
                        owner.downloadThread = null
                    }
                }
                else -> owner.cancelDownload()
            }
        }
    }

}
