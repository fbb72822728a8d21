/*
 * Checks SessionCrypto set up with a 64-byte secret of bytes 0 to 63: encryption with a given IV
 * round-trips through padding, and signatures are 32 bytes long, the same for the same data and
 * different for different data.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SessionCryptoTest {
    private val crypto = SessionCrypto().apply { setSecret(ByteArray(64) { it.toByte() }) }

    @Test
    fun aesCbcDecryptsWhatItEncryptedAndStripsPadding() {
        val plain = byteArrayOf(1, 2, 3, 4, 5)
        // Five bytes pad up to one 16-byte block, which decrypt removes again, so the round trip
        // gives back exactly the five bytes.
        val padded = SessionCrypto.padPayload(SessionCrypto.paddingFor(plain.size, 16), plain)
        assertEquals(16, padded.size)
        val iv = ByteArray(16) { 7 }
        val encrypted = crypto.encrypt(padded, iv = iv)
        assertFalse(encrypted.contentEquals(padded))
        assertArrayEquals(plain, crypto.decrypt(encrypted, iv))
    }

    @Test
    fun signatureDependsOnTheData() {
        assertEquals(32, crypto.sign(byteArrayOf(1)).size)
        assertArrayEquals(crypto.sign(byteArrayOf(1)), crypto.sign(byteArrayOf(1)))
        assertFalse(crypto.sign(byteArrayOf(1)).contentEquals(crypto.sign(byteArrayOf(2))))
    }
}
