/*
 * Text field written with writeString and read back with readShortString; if the value is not a
 * String, write throws on the cast.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.packet

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class StringField(value: String="") : PacketField(value) {

    override fun write(packet_structure: PacketReader) = packet_structure.writeString(value as String)
    override fun read(packet_structure: PacketReader) = packet_structure.readShortString()
}
