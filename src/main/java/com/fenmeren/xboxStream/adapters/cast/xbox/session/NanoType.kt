package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

/**
 * Base for a wire field. Subclasses must override read and write, which throw here.
 */
open class NanoType<T>(
     private var type: T?=null,
     private var value: Int?=null
) {

    fun getType(): Int? {
        return this.value
    }

    /**
     * Returns the first constructor argument, which setValue replaces.
     */
    fun getValue(): T? {
        return this.type
    }

    fun setValue(type: T?) {
        this.type = type
    }

    open fun read(packetStructure: PacketReader): Any
    {
        throw Exception("error must override")
    }

    open fun write(packetStructure: PacketReader): Any?
    {
        throw Exception("error must override")
    }
}
