/*
 * Integer field encoded as a little-endian 32-bit int; writing throws if no value was set, and
 * reading stores the decoded value.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class IntRefField(value: Int? = null) : NanoType<Int?>(value) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.writeIntLE(value!!)
        return packet_structure
    }
    override fun read(packet_structure: PacketReader): Any {
        this.value = packet_structure.readIntLE()
        return value as Int
    }
}
