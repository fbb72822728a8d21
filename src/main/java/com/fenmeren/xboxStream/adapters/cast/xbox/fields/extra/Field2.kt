package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

open class Field2(value: Any? = null, width: Int? = null) {

  var value: Any? = value
    set(value) {
      field = value;
    }

    val width = width;
    open fun write(packet_structure: PacketReader): Any? {
        throw Exception("error must override")
    }

    open fun read2( packet_structure: PacketReader): Any {
        throw Exception("error must override")
    }

}
