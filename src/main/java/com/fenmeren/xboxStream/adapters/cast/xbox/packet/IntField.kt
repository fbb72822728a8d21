/*
 * Integer field carried through the reader's short routines; write parses the stored value from
 * its string form, so a null value throws.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.packet

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class IntField(value: Int) : PacketField(value) {

    override fun write(packet_structure: PacketReader) = packet_structure.writeShort(this.value?.toString()?.toInt()!!)
    override fun read(packet_structure: PacketReader) = packet_structure.readShort()
}
