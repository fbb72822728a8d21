/*
 * Contract for packets that accept field values by name, serialize to bytes and deserialize to a
 * map, each of the last two taking an optional session.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.auth.fields

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session

interface PacketCodec {
    fun setField(key: String, value: Any)
    fun serialize(session: Session?): ByteArray?
    fun deserialize(session: Session?): HashMap<String, Any>?
}
