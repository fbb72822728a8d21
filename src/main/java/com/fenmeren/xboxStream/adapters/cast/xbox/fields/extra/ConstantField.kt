/*
 * A fixed-width raw-byte field: read takes exactly width bytes from the reader and stores them as
 * value, and write emits the current value unchanged.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class ConstantField(width: Int = 0, value: ByteArray? = null) : MessageField(value, width) {
    override fun read(reader: PacketReader): Any {
        value = reader.readBytes(width)
        return value!!
    }

    override fun write(reader: PacketReader): Any? {
        reader.writeBytes(value as ByteArray)
        return true
    }
}
