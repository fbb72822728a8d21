package com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto

object ByteWriter {
    /** Each int (0..255) becomes one byte. */
    fun toByteArray(values: Array<Int>): ByteArray = ByteArray(values.size) { values[it].toByte() }
}
