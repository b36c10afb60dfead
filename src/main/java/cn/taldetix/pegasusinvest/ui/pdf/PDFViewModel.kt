/*
 * Downloads a document from a URL into a cache file and reports the outcome through LiveData. The
 * caller invokes download and observes downloadResult. It first receives loading, then usually
 * either success with the file's absolute path or an error carrying an HTTP code or exception
 * text. A non-empty file already at the cache path is reported without any request. Otherwise the
 * request and the disk copy run on the IO dispatcher, through a DownloadService instance that is
 * created lazily and kept in DownloadService.instance.
 */
package cn.taldetix.pegasusinvest.ui.pdf

import android.content.Context
import android.os.Environment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ServerManager

import app.common.AppLogger
import app.common.FileUtils
import app.network.api.DownloadService
import app.network.api.RetrofitClient

import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody
import retrofit2.Response

class PDFViewModel : ViewModel() {
    /**
     * Observers see each state in order; success carries code 0 and the saved path.
     */
    val downloadResult = MutableLiveData<Resource<String>>()

    fun download(url: String, name: String, context: Context) {
        viewModelScope.launch {
            downloadResult.postValue(Resource.loading(null))
            AppLogger.debug.e("download", "fileUrl->>$url, fileName=$name")
            val saveFile = FileUtils.getCacheFile(context, name)
            AppLogger.debug.e("download", "文件路径1->>${saveFile.path}")
            val sdState: String = Environment.getExternalStorageState()
            val sdCardExist = sdState == Environment.MEDIA_MOUNTED
            // Returns without posting again, so downloadResult stays at the loading value.
            if (!sdCardExist) {
                AppLogger.debug.e("download", "没有SD卡或内部存储卡，无法下载!")
                return@launch
            }
            if (!saveFile.exists()) saveFile.parentFile?.mkdirs()
            // Only a non-empty file counts as already downloaded; a zero-length file is fetched
            // again and overwritten.
            if (saveFile.exists() && saveFile.length() > 0) {
                AppLogger.debug.e(
                    "download", "文件已存在，直接打开->>${saveFile.absolutePath}"
                )
                downloadResult.postValue(Resource.success(0, saveFile.absolutePath))
            } else {
                // postValue may be called from this IO thread, because LiveData hands the value to
                // the main thread.
                withContext(Dispatchers.IO) {
                    try {
                        // Reuse the shared service instance, creating it on first use
                        val service: DownloadService = DownloadService.instance
                            ?: synchronized(DownloadService::class.java) {
                                // The second check inside the lock keeps two concurrent first
                                // calls from each building their own service.
                                DownloadService.instance ?: run {
                                    val retrofit =
                                        RetrofitClient.createRetrofit(ServerManager.serverPath)
                                    retrofit.create(DownloadService::class.java)
                                        .also { DownloadService.instance = it }
                                }
                            }
                        val response: Response<ResponseBody> = service.downloadFile(url)
                        val body: ResponseBody? = response.body()
                        // A non-2xx status or a missing body posts an error with the HTTP status
                        // code and message, and no file is written.
                        if (!response.isSuccessful || body == null) {
                            downloadResult.postValue(
                                Resource.error(
                                    response.code(), response.message()
                                )
                            )
                        } else {
                            var input: InputStream? = null
                            var output: OutputStream? = null
                            try {
                                input = body.byteStream()
                                val totalSize = body.contentLength()
                                var downloadSize = 0L
                                // Opening the stream creates the file or truncates an existing
                                // one, so bytes from an earlier attempt are not appended to.
                                output = FileOutputStream(saveFile)
                                var lastPrintIndex = 0
                                val buffer = ByteArray(1024)
                                var len: Int = input.read(buffer)
                                // read returns -1 only at end of stream; each pass writes exactly
                                // the len bytes just read, at most 1024.
                                while (len != -1) {
                                    output.write(buffer, 0, len)
                                    downloadSize += len
                                    val percent = (downloadSize * 100 / totalSize).toInt()
                                    if (percent > lastPrintIndex) {
                                        lastPrintIndex = (100 * (downloadSize / totalSize)).toInt()

                                    }
                                    len = input.read(buffer)
                                }
                                downloadResult.postValue(Resource.success(0, saveFile.absolutePath))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                saveFile.delete() // a partial file is not kept as the document
                                downloadResult.postValue(Resource.error(message = e.toString()))
                            } finally {
                                // Both streams are closed whether the copy succeeds or fails;
                                // either may still be null if opening threw.
                                input?.close()
                                output?.close()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        downloadResult.postValue(Resource.error(message = e.toString()))
                    }
                }
            }
        }
    }
}
