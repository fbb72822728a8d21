/*
 * Holds a String value that is written with writeString and read back with readShortString; write
 * returns null rather than the reader, and a non-String value throws ClassCastException there.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class StringField( value: String = "") : MessageField(value=value) {


    override fun write(packet_structure: PacketReader): Any? {
            packet_structure.writeString(value as String);
            return null;

    }

    override fun read(packet_structure: PacketReader): Any {

            value = packet_structure.readShortString();
            return value as String;
    }
}
