/*
 * A float field: read stores the reader's next float in value and returns it, while write requires
 * value to be set.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class FloatType(f: Float? = null) : NanoType<Float>(f) {
    override fun write(packet_structure: PacketReader): Any? {
        packet_structure.writeFloat(value!!)
        return packet_structure
    }

    override fun read(packet_structure: PacketReader): Any {
        value = packet_structure.readFloat()
        return value!!
    }
}
