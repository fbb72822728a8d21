/*
 * Long field written as little-endian through writeLongLE and read back through the reader's
 * readLong; writing a null value throws.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class LongField (value: Long?) : NanoType<Long?>(value) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.writeLongLE(value!!)
        return packet_structure
    }
    override fun read(packet_structure: PacketReader): Any {
        this.value = packet_structure.readLong()
        return value!!
    }
}
