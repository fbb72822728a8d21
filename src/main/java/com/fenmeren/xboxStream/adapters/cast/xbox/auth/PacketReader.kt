/*
 * Holds one growing byte array that is both parsed and built: reads decode at a cursor and advance
 * it, while writes append to the end and leave the cursor alone. Byte order differs per method, so
 * each value must be read by the counterpart of its writer, such as writeString with
 * readShortString.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.auth

import com.fenmeren.xboxStream.adapters.cast.xbox.session.NanoType
import com.fenmeren.xboxStream.utils.slice
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PacketReader(var _packet: ByteArray = byteArrayOf()) {
    var packet by this::_packet
    var offset = 0
        private set
    /**
     * Captured once at construction; appends leave it unchanged, and a whole-rest readBytes sets
     * offset to it.
     */
    private val length: Int = _packet.size

    /* ------------------------------- Append ------------------------------- */
    private fun append(bs: ByteArray) {
        _packet += bs
    }

    /* -------------------------------- Read -------------------------------- */
    fun readBytes(count: Int? = 0): ByteArray {
        val bs: ByteArray

        // A null or zero count reads everything from offset to the end.
        if (count != null && count != 0) {
            bs = slice(_packet, offset, offset + count)
            offset += count
        } else {
            bs = slice(_packet, offset)
            offset = length
        }

        return bs
    }

    fun readFloat(): Float {
        return java.lang.Float.intBitsToFloat(readIntLE())
    }

    fun readString(): String {
        val l = readLength()
        val bs = slice(_packet, offset, offset + l)

        offset += l
        return bs.toString(Charsets.UTF_8)
    }

    fun readShortString(): String {
        val l = readShort()
        val bs = slice(_packet, offset, offset + l)

        // The extra byte skips the zero that writeString puts after the text; this length is
        // big-endian, unlike readLength.
        offset += l + 1
        return bs.toString(Charsets.UTF_8)
    }

    fun readShort(): Int {
        // Big-endian and signed, so bytes 80 00 return -32768.
        val buffer = ByteBuffer.wrap(_packet, offset, 2)
        val s = buffer.short.toInt()
        offset += 2
        return s
    }

    fun readLength(): Int {
        val buffer = ByteBuffer.wrap(_packet, offset, 2).order(ByteOrder.LITTLE_ENDIAN)
        var l = buffer.short.toInt()

        // Rereads a negative value as unsigned, so bytes FF 80 give 33023 rather than -32513;
        // results span 0..65535.
        if (l < 0) {
            val buffer = ByteBuffer.wrap(_packet, offset, 2).order(ByteOrder.LITTLE_ENDIAN)
            l = buffer.char.code
        }

        offset += 2
        return l
    }

    fun readInt(): Int {
        val buffer = ByteBuffer.wrap(slice(_packet, offset, offset + 4))
        val i = buffer.int

        offset += 4
        return i
    }

    fun readIntLE(): Int {
        val buffer = ByteBuffer.wrap(_packet, offset, 4).order(ByteOrder.LITTLE_ENDIAN)
        val i = buffer.int
        offset += 4
        return i
    }

    fun readLong(): Long {
        val buffer = ByteBuffer.wrap(_packet, offset, 8).order(ByteOrder.LITTLE_ENDIAN)
        val l = buffer.long

        offset += 8
        return l
    }

    /**
     * Returns the live array, not a copy; appends replace it, so an earlier reference misses later
     * writes.
     */
    val packetBytes: ByteArray get() {
        return this._packet
    }

    /* -------------------------------- Write ------------------------------- */
    fun writeBytes(bs: ByteArray? = null, o: Any? = null): ByteArray? {
        if (bs != null) {
            append(bs)
        }

        return bs
    }

    fun writeFloat(float: Float) {
        writeIntLE(float.toRawBits())
    }

    /**
     * Empty input does nothing. Otherwise the type writes into a fresh reader seeded with these
     * bytes, that reader's array replaces this one, and the raw bytes follow; reflection errors
     * are only printed, and a result that is not a PacketReader throws ClassCastException.
     */
    fun parseWith(bytes: ByteArray, readType: NanoType<*>) {
        if (bytes.isNotEmpty()) {

            // Sets the expected length on the read type before reading
            try {
                val declaredField = NanoType::class.java.getDeclaredField("")
                declaredField.isAccessible = true
                declaredField.set(readType, bytes.size)
            } catch (e: Exception) {
                println(e)
            }
            val reader = readType.write(PacketReader(_packet))
            _packet = (reader as PacketReader)._packet
            writeBytes(bytes)
        }
    }

    fun writeString(data: String) {
        val length = data.toByteArray(Charsets.UTF_8).size
        // Big-endian length counted in UTF-8 bytes, so "hé" writes 00 03 68 C3 A9 00 including the
        // trailing zero; lengths above 65535 keep only their low 16 bits.
        val bs = byteArrayOf((length shr 8).toByte(), (length and 0xff).toByte())
        val s = (data.toByteArray(Charsets.UTF_8) + byteArrayOf(0))
        append(bs + s)
    }

    fun writeShort(value: Int) {
        val bytes = ByteBuffer.allocate(2)
        bytes.putShort(value.toShort())

        append(bytes.array())
    }

    fun writeShortLE(value: Int) {
        append(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array())
    }

    fun writeInt(int: Int?) {
        // A null value writes four zero bytes.
        var bs = byteArrayOf(0, 0, 0, 0)

        if (int != null) {
            val b = ByteBuffer.allocate(4)
            b.putInt(int)
            bs = b.array()
        }

        append(bs)
    }

    fun writeIntLE(value: Int) {
        append(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
    }

    fun writeLongLE(value: Long) {
        append(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array())
    }

    fun writeByte(byte: Int?) {
        // Null writes nothing; otherwise only the low eight bits are kept.
        if (byte != null) {
            append(byteArrayOf(byte.toByte()))
        }
    }
}
