/*
 * Static file helpers that write text to a path after creating its parent directory,
 * percent-encode the file name inside a URL, and pick a cache file under external or internal app
 * storage. DownloadThread calls encodeFileNameInUrl before opening its connection.
 */
package app.common

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.UnsupportedEncodingException

class FileUtils {
    companion object {
        fun writeToFile(filePath: String, content: String?, append: Boolean = false): Boolean {
            // Null or empty content writes nothing and returns false. Any failure while writing is
            // rethrown wrapped in a RuntimeException rather than returned as false.
            if (TextUtils.isEmpty(content)) {
                return false
            }
            var out: FileWriter? = null
            try {
                ensureDirectory(filePath)
                out = FileWriter(filePath, append)
                out.write(content)
                out.close()
                return true
            } catch (e: Exception) {
                throw RuntimeException("IOException occurred. ", e)
            } finally {
                try {
                    out?.close()
                } catch (ignored: IOException) {
                }
            }
        }

        /**
         * 对url中的文件名部分做编码处理。
         */
        fun encodeFileNameInUrl(url: String): String {
            return try {
                val endIndex = url.lastIndexOf('/')
                val dotIndex = url.lastIndexOf('.')
                // Only the text between the last '/' and the last '.' is encoded, with
                // URLEncoder's '+' turned into %20, so .../a b.png becomes .../a%20b.png. With no
                // '.' after the last '/', substring throws and the url is returned unchanged.
                val encodedFilename = java.net.URLEncoder.encode(url.substring(endIndex + 1, dotIndex), "utf-8")
                        .replace("+", "%20")
                url.substring(0, endIndex + 1) + encodedFilename + url.substring(dotIndex)
            } catch (e: UnsupportedEncodingException) {
                AppLogger.debug.error("FileUtils", "编码url，不支持的编码方式：$e")
                url
            } catch (e: Exception) {
                AppLogger.debug.error("FileUtils", "编码url，其他异常   ：$e")
                url
            }
        }

        fun ensureDirectory(filePath: String): Boolean {
            var directory = filePath
            if (!TextUtils.isEmpty(filePath)) {
                // The directory is everything before the last separator, so a/b/c.txt gives a/b. A
                // path with no separator, or an empty path, returns false without creating
                // anything.
                val lastTag = filePath.lastIndexOf(File.separator)
                directory = if (lastTag == -1) "" else filePath.substring(0, lastTag)
            }
            if (TextUtils.isEmpty(directory)) {
                return false
            }
            val file = File(directory)
            return if (file.exists() && file.isDirectory) true else file.mkdirs()
        }

        fun getCacheFile(context: Context, uniqueName: String): File {
            val cachePath: String
            // The external cache is used when storage is mounted or not removable and
            // externalCacheDir is non-null. Otherwise the internal files directory is used.
            cachePath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                val externalCacheDir = context.externalCacheDir
                if (externalCacheDir != null) {
                    externalCacheDir.path
                } else {
                    context.filesDir.path
                }
            } else {
                context.filesDir.path
            }
            return File(cachePath + File.separator + uniqueName)
        }
    }
}
