package com.fenmeren.xboxStream.utils

/**
 * Copies bytes from..to (exclusive); a negative index counts from the end, so slice(b, 0, -32)
 * drops the last 32 bytes.
 */
fun slice(bytes: ByteArray, from: Int, to: Int = bytes.size): ByteArray {
    val start = if (from < 0) bytes.size + from else from
    val end = if (to < 0) bytes.size + to else to
    return bytes.copyOfRange(start, end)
}

@JvmName("sliceOf")
fun ByteArray.slice(from: Int, to: Int = size): ByteArray = slice(this, from, to)

fun subBytes(bytes: ByteArray, from: Int, to: Int): ByteArray = slice(bytes, from, to)

/** The bytes from index n to the end; sliceFrom(-32) gives the last 32. */
fun ByteArray.sliceFrom(n: Int): ByteArray = slice(this, n)

fun ByteArray.sliceTail(n: Int): ByteArray = sliceFrom(n)

/** Upper-case hex, two digits a byte. */
fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

@JvmName("hexOf")
fun ByteArray.toHexString(): String = toHexString(this)

fun hexToBytes(hex: String): ByteArray =
    ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

fun readUInt32LE(bytes: ByteArray, offset: Int = 0): Int {
    var value = 0
    for (i in 3 downTo 0) value = (value shl 8) or (bytes[offset + i].toInt() and 0xFF)
    return value
}

private fun writeLE(bytes: ByteArray, value: Long, offset: Int, count: Int) {
    for (i in 0 until count) bytes[offset + i] = (value shr (8 * i)).toByte()
}

fun writeUInt16BE(bytes: ByteArray, value: Int, offset: Int = 0) {
    bytes[offset] = (value shr 8).toByte()
    bytes[offset + 1] = value.toByte()
}

fun writeUInt16LE(bytes: ByteArray, value: Int, offset: Int = 0) = writeLE(bytes, value.toLong(), offset, 2)

fun writeUInt32LE(bytes: ByteArray, value: Int, offset: Int = 0) = writeLE(bytes, value.toLong(), offset, 4)

fun writeUInt64LE(bytes: ByteArray, value: Long, offset: Int = 0) = writeLE(bytes, value, offset, 8)
