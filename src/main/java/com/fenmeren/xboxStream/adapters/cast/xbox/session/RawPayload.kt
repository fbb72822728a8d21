/*
 * Wraps a raw byte array as a NanoType: write copies the held bytes into the packet, and read
 * fills value from the packet.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class RawPayload(
        type: Int=0,
        value: ByteArray?=null,
):NanoType<ByteArray>(value, type) {

    override fun write(packetStructure: PacketReader): Any?{
        val value = this.value as ByteArray
        packetStructure.writeBytes(value)
        return true
    }


    override fun read(packetStructure: PacketReader): Any {
        // The type field is the argument passed to readBytes, so it sets how many bytes are taken.
        val value = packetStructure.readBytes(this.type) as ByteArray
        this.value = value
        return this.value!!
    }
}
