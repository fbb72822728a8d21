/*
 * Integer field that writes its value as a little-endian short and reads it back through the
 * reader's length decoder.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class IntField(value: Int? = null) : NanoType<Int?>(value) {
    override fun write(packet_structure: PacketReader): Any? {
         // Throws if value is null.
         packet_structure.writeShortLE(value!!)
         return packet_structure
    }
    override fun read(packet_structure: PacketReader): Any {
        this.value = packet_structure.readLength()
        return value!!
    }

}
