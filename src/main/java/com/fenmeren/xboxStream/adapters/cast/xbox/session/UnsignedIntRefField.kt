/*
 * Little-endian 32-bit integer field; a null value is written as 0, and read stores the result of
 * readIntLE. InputChannel reads initial_frame_id as this type.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class UnsignedIntRefField(value: Int? = null) : NanoType<Int?>(value) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.writeIntLE(value ?: 0)
        return packet_structure
    }

    override fun read(packet_structure: PacketReader): Any {
        this.value = packet_structure.readIntLE()
        return value as Int
    }

}
