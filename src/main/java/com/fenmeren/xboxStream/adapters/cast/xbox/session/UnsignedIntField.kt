/*
 * Short-sized field: write emits the value through writeShort, substituting 0 when unset, and read
 * stores readShort's result.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class UnsignedIntField (value : Int?) : NanoType<Int?>(value) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.writeShort(this.value ?: 0)
        return packet_structure
    }

    override fun read(packet_structure: PacketReader): Any {
        this.value = packet_structure.readShort()
        return value!!
    }
}
