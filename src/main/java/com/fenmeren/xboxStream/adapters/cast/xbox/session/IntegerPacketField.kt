package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class IntegerPacketField @kotlin.jvm.JvmOverloads constructor(
    value: Int? = null
) : NanoType<Int?>(value) {
    public override fun read(packetStructure: PacketReader): Any? {
        packetStructure.writeByte(value?.toString()?.toInt())
        return packetStructure
    }

    override fun write(packetStructure: com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader): Any {
        // The byte is sign-extended, so 0xFF is stored as -1 and values range from -128 to 127.
        value  = packetStructure.readBytes(1).get(0).toInt()
        return value as Int
    }
}
