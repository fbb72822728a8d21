/*
 * Wraps the JCA for AES-CBC without padding and for HMAC-SHA256. Both AES methods copy at most the
 * first 16 bytes of the given IV into a zero-filled 16-byte buffer, so a shorter IV is padded with
 * zeros on the right and a longer one is cut to 16 bytes. decrypt lets exceptions propagate, while
 * encrypt and hmacSha256 catch them and return null, with encrypt also printing the stack trace.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCipher {
    fun decrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray? {
        // With NoPadding the input length must be a multiple of 16, or doFinal throws.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        val ivBuf = ByteArray(16)
        val copyLen = if (iv.size <= 16) iv.size else 16
        System.arraycopy(iv, 0, ivBuf, 0, copyLen)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(ivBuf))
        return cipher.doFinal(data)
    }

    fun encrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray? {
        var result: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            val ivBuf = ByteArray(16)
            val copyLen = if (iv.size <= 16) iv.size else 16
            System.arraycopy(iv, 0, ivBuf, 0, copyLen)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(ivBuf))
            result = cipher.doFinal(data)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return result
    }

    fun hmacSha256(hashKey: ByteArray, data: ByteArray): ByteArray? {
        return try {
            val signingKey = SecretKeySpec(hashKey, "HmacSHA256")
            val mac = Mac.getInstance(signingKey.algorithm)
            mac.init(signingKey)
            mac.doFinal(data)
        } catch (ex: Exception) {
            null
        }
    }
}
