/*
 * Checks the byte helpers: slicing where a negative index counts back from the end, and the
 * little- and big-endian writers against the reader and hex helpers.
 */
package com.fenmeren.xboxStream.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ByteUtilsTest {
    private val bytes = ByteArray(40) { it.toByte() }

    @Test
    fun negativeEndsCountFromTheEnd() {
        // With 40 bytes, end -32 means 40 - 32 = 8, so this gives bytes 0 to 7.
        assertArrayEquals(ByteArray(8) { it.toByte() }, slice(bytes, 0, -32))
        assertArrayEquals(ByteArray(32) { (it + 8).toByte() }, bytes.sliceFrom(-32))
        assertArrayEquals(byteArrayOf(2, 3), bytes.slice(2, 4))
    }

    @Test
    fun littleEndianWritersAndReaderAgree() {
        val out = ByteArray(8)
        writeUInt32LE(out, 0x01020304, 2)
        // 0x01020304 written at offset 2 lands least significant byte first: 04 03 02 01 in bytes
        // 2 to 5.
        assertEquals("0000040302010000", out.toHexString())
        assertEquals(0x01020304, readUInt32LE(slice(out, 2)))
        // With no offset, D0 then 0D go into bytes 0 and 1.
        writeUInt16BE(out, 0xD00D)
        assertArrayEquals(hexToBytes("D00D"), slice(out, 0, 2))
    }
}
