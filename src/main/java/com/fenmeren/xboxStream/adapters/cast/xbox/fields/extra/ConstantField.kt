package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class ConstantField(width2: Int = 0, value: ByteArray? = null) : Field2(value, width2) {
    override fun read2(reader: PacketReader): Any {
        // Consumes exactly width bytes.
        value = reader.readBytes(width)
        return value!!
    }

    /**
     * The stored value must be a ByteArray or the cast throws.
     */
    override fun write(reader: PacketReader): Any? {
        reader.writeBytes(value as ByteArray)
        return true
    }
}
