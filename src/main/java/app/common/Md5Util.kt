/*
 * Hashes the string's bytes with MD5 into lowercase hex, falling back to the decimal hashCode when
 * MD5 is unavailable.
 */
package app.common

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * MD5 摘要（小写十六进制）
 */
fun md5(key: String): String {
    val hash: String = try {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(key.toByteArray())
        val sb = StringBuilder()
        for (b in digest.digest()) {
            val hex = Integer.toHexString(b.toInt() and 0xff)
            // Each byte is masked to 0..255 and padded to two digits, so 10 gives 0a and -1 gives
            // ff, making 32 characters in all.
            if (hex.length == 1) {
                sb.append('0')
            }
            sb.append(hex)
        }
        sb.toString()
    } catch (e: NoSuchAlgorithmException) {
        key.hashCode().toString()
    }
    return hash.toLowerCase(Locale.CHINA)
}
