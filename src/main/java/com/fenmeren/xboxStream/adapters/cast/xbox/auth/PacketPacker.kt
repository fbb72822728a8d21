/*
 * Picks one packet codec, keyed by the first two bytes of received data or by a format name for
 * sending, and forwards pack, setField, setChannel and unpack to it; with no codec those calls do
 * nothing or return null.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.auth

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.fields.PacketCodec
import com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra.Packet
import com.fenmeren.xboxStream.adapters.cast.xbox.packet.PacketCodec as SimplePacket
import com.fenmeren.xboxStream.utils.slice
import com.fenmeren.xboxStream.utils.toHexString

class PacketPacker(data: ByteArray? = null, format: String? = null) {
    var packet: PacketCodec? = null
        private set

    init {
        // Data takes precedence over format; with both null, format!! throws NullPointerException.
        val key = if (data != null) toHexString(slice(data, 0, 2)) else format!!
        val typeName = getTypeName(key)
        // Only a table hit passes the data along; otherwise the key itself is treated as a format
        // name, with no bytes.
        packet = if (typeName != null) {
            createPacket(typeName, data)
        } else {
            createPacket(key)
        }
    }

    private fun getTypeName(key: String): String? {
        return mapOf(
            "" to "message",
            "" to "simple.connect_request",
            "" to "simple.connect_response",
            "" to "simple.discovery_request",
            "" to "simple.discovery_response",
            "" to "simple.poweron"
        ).get(key)
    }

    private fun createPacket(s: String, bs: ByteArray? = null): PacketCodec? {
        // "simple.poweron" becomes SimplePacket("poweron") and "message" a Packet with an empty
        // channel; names shorter than six characters make substring throw.
        return if (s == "0000") {
            null
        } else if (s.substring(0..5) == "simple") {
            SimplePacket(s.substring(7), bs)
        } else if (s.substring(0..6) == "message") {
            val channel = if (s.length >= 9) s.substring(8) else ""
            Packet(channel, bs)
        } else {
            throw Exception("[packet/osPacker.js] Packet format not found!")
        }
    }

    fun pack(target: Session? = null): ByteArray? {
        return packet?.serialize(target)
    }

    fun setField(key: String, value: Any) {
        packet?.setField(key, value)
    }

    fun setChannel(channel: ByteArray) {
        // Only message packets carry a channel; with any other codec the call does nothing.
        if (packet is Packet) {
            (packet as Packet).setChannel(channel)
        }
    }

    fun unpack(target: Session?): HashMap<String, Any>? {
        return packet?.deserialize(target)
    }
}
