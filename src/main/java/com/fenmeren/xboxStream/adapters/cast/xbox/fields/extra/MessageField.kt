/*
 * Base for a packet field that holds one value and an optional width; each subclass reads or
 * writes that value through a PacketReader.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

open class MessageField(value: Any? = null, width: Int? = null) {

  var value: Any? = value
    set(value) {
      field = value;
    }

    val width = width;
    /**
     * Both methods throw unless a subclass overrides them.
     */
    open fun write(packet_structure: PacketReader): Any? {
        throw Exception("error must override")
    }

    open fun read( packet_structure: PacketReader): Any {
        throw Exception("error must override")
    }

}
