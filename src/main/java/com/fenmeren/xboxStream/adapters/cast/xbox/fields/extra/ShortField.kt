/*
 * A field whose value is written and read as an int through PacketReader's writeInt and readInt.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class ShortField(value: Int) : MessageField(value) {

    override fun write(packet_structure: PacketReader): Any? {
        // The value is converted to text and then to an Int, so a null value passes null to
        // writeInt.
        packet_structure.writeInt(value?.toString()?.toInt())
        return packet_structure
    }

    override fun read(packet_structure: PacketReader): Any {
        value = packet_structure.readInt()
        return value as Int
    }
}
