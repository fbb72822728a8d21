/*
 * Packet field for a single byte held as a nullable Int, written through writeByte and read by
 * consuming one byte.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class IntegerPacketField @kotlin.jvm.JvmOverloads constructor(
    value: Int? = null
) : NanoType<Int?>(value) {
    public override fun write(packetStructure: PacketReader): Any? {
        packetStructure.writeByte(value)
        return packetStructure
    }

    override fun read(packetStructure: com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader): Any {
        // The byte is read unsigned, so 0xFF is stored as 255.
        value  = packetStructure.readBytes(1).get(0).toInt() and 0xFF
        // The cast cannot fail here because value was just assigned a non-null Int.
        return value as Int
    }
}
