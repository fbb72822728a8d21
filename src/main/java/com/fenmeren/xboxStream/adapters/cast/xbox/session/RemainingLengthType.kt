/*
 * A field whose read takes the bytes left after the current offset, writes that count as one byte
 * and keeps the writer's return value.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class RemainingLengthType(integer: Int? = null) : NanoType<Any>(integer) {
    override fun write(packet_structure: PacketReader): Any? {
        throw Exception("nothing prepared me to dis!")
    }

    override fun read(packet_structure: PacketReader): Any {
        // For a 20-byte packet at offset 12 this gives 8; toByte keeps only the low 8 bits, so 300
        // becomes 44.
        val remainingLength = packet_structure.packet.size - packet_structure.offset
        value =
            packet_structure.writeBytes(byteArrayOf(remainingLength.toByte()))
        return value!!
    }
}
