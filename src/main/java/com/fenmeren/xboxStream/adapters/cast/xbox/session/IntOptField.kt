/*
 * Integer field whose constructor requires a value; it writes and reads through the reader's plain
 * writeInt and readInt calls.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class IntOptField(value: Int) : NanoType<Int?>(value) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.writeInt(value)
        return packet_structure
    }

    override fun read(packet_structure: PacketReader): Any {
        this.value = packet_structure.readInt()
        return value as Int
    }

}
