/*
 * A byte-array field whose length comes from readType: read takes that count, then that many
 * bytes, into value.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class BytesType(private val readType: NanoType<out Any?>) : NanoType<ByteArray>(null) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.parseWith(value!!, readType)
        return Unit
    }

    override fun read(packet_structure: PacketReader): Any {
        // readType must yield an Int or the cast below throws; a length of 4 reads four bytes.
        val length = readType.read(packet_structure)
        value = packet_structure.readBytes(length as Int)
        return -1
    }
}
