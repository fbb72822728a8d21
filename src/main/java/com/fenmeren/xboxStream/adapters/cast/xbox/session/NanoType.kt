/*
 * Base class for a typed message field: it holds an optional value and type code, and subclasses
 * must override read and write, which otherwise throw.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

open class NanoType<T>(
     var value: T?=null,
     var type: Int?=null
) {

    open fun read(packetStructure: PacketReader): Any
    {
        throw Exception("error must override")
    }

    open fun write(packetStructure: PacketReader): Any?
    {
        throw Exception("error must override")
    }
}
