/*
 * Wraps a raw byte array as a packet field: writing emits the stored bytes, and reading takes
 * exactly the configured length.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.packet

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class BytesField(length: Int = 0, value:ByteArray?=null) : PacketField(value,length) {


     override fun write(packet_structure: PacketReader)  = packet_structure.writeBytes(value as ByteArray)

    override fun read(packet_structure: PacketReader) = packet_structure.readBytes(this.length)

}
