/*
 * Writes and reads a number through the reader's short calls, converting the stored value to an
 * Int through its text form; on write a null value throws NullPointerException and a non-numeric
 * one throws NumberFormatException.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class IntField(i:Int) : MessageField(i) {


    override fun write(packet_structure: PacketReader): Any? {
        val asInt: Int = value?.toString()?.toInt()!!
        packet_structure.writeShort(asInt)

        return packet_structure
    }

    override fun read(packet_structure: PacketReader): Any {

        value = packet_structure.readShort()
        return value.toString().toInt()
    }
}
