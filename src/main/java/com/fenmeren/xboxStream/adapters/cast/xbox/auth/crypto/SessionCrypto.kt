/*
 * Holds one session's keys, derived from a shared secret by setSecret, and applies them through
 * AesCipher. setSecret must run before sign, and before encrypt or decrypt when no explicit key is
 * given, because those dereference the derived keys with !! and throw otherwise. Encryption and
 * decryption use an IV of 16 zero bytes when none is passed.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto

class SessionCrypto {
    var secret: ByteArray? = null
        private set
    private val cipher = AesCipher()
    var key: ByteArray? = null
        private set
    var iv: ByteArray? = null
        private set
    private var hmacKey: ByteArray? = null
    var publicKey: ByteArray? = null

    companion object Padding {
        /**
         * Returns how many bytes reach the next multiple of modulus: size 20 with modulus 16 gives
         * 12, and an exact multiple gives 0.
         */
        fun paddingFor(size: Int, modulus: Int): Int {
            val remainder = size % modulus
            return if (remainder != 0) modulus - remainder else 0
        }

        fun padPayload(padding: Int, payload: ByteArray): ByteArray {
            if (padding == 0) {
                return payload
            }
            // Appends padding-1 zero bytes and then one byte holding the count, so padding 3 adds
            // 00 00 03.
            return payload + ByteArray(padding - 1) + padding.toByte()
        }
    }

    // Strips trailing padding whose length is given by the last byte (1..15)
    private fun removePadding(data: ByteArray): ByteArray {
        val last = data.last()
        return if (last in 1..15)
            data.sliceArray(0 .. data.size - last - 1)
        else
            data
    }

    // Splits the shared secret into AES key, IV key and HMAC key
    fun setSecret(secret: ByteArray) {
        this.secret = secret
        key = secret.sliceArray(0 ..< 16)
        iv = secret.sliceArray(16 ..< 32)
        hmacKey = secret.sliceArray(32 ..< secret.size)
    }

    fun decrypt(data: ByteArray, iv: ByteArray? = null, key: ByteArray? = null): ByteArray {
        val k = key ?: this.key
        val i = iv ?: ByteArray(16)
        val dec = cipher.decrypt(k!!, i, data)
        return removePadding(dec!!)
    }

    fun encrypt(data: ByteArray, key: ByteArray? = null, iv: ByteArray? = null): ByteArray {
        val i = iv ?: ByteArray(16)
        val k = key ?: this.key
        return cipher.encrypt(k!!, i, data)!!
    }

    fun sign(data: ByteArray): ByteArray {
        return cipher.hmacSha256(hmacKey!!, data)!!
    }
}
