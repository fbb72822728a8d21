/*
 * Base for packet fields: holds a mutable value and an optional length, which subclasses read and
 * write through a PacketReader; read and write throw unless overridden.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.packet

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

open class PacketField(var value: Any?=null, var length:Int?=null ) {

    open fun write(packet_structure: PacketReader): Any? {
        throw Exception("error must override")
    }

    open fun read(packet_structure: PacketReader): Any {
        throw Exception("error must override")
    }

}
