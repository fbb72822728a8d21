/*
 * Long field like LongField but with a null default; write casts the value to Long, so an unset
 * value throws.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class LongRefField(value: Long? = null) : NanoType<Long?>(value) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.writeLongLE(value as Long)
        return packet_structure
    }
    override fun read(packet_structure: PacketReader): Any {
        this.value = packet_structure.readLong()
        return value as Long
    }
}
