package com.fenmeren.xboxStream.adapters.cast.xbox.auth

import com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra.Packet
import com.fenmeren.xboxStream.utils.toHexString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PacketPackerTest {
    @Test
    fun simplePacketsSerialiseAsTheFormatsSayAndTheConnectRequestStopsAtItsBlankIvName() {
        // The type bytes are blank in the first commit (hidden), so each packet starts at its length.
        val powerOn = PacketPacker(null, "simple.poweron").apply { setField("liveid", "FD00") }.pack()
        assertEquals("0007000000044644303000", toHexString(powerOn!!))
        // A string's length prefix counts its UTF-8 bytes ("é" is C3 A9), as the readers take it.
        assertEquals("000500000002C3A900", toHexString(PacketPacker(null, "simple.poweron").apply { setField("liveid", "é") }.pack()!!))
        // The discovery request: bytes 2..15 of XboxConnectionCoordinator's literal request.
        assertEquals("000A000000000000000300000002", toHexString(PacketPacker(null, "simple.discovery_request").pack()!!))

        val connect = PacketPacker(null, "simple.connect_request")
        connect.setField("uuid", ByteArray(16))
        connect.setField("public_key", ByteArray(64))
        assertThrows(NullPointerException::class.java) { connect.setField("iv", ByteArray(16)) }
    }

    @Test
    fun messagePacketDecryptsWithTheSessionKeysAndIsRefusedWithAWrongSignature() {
        val session = Session(ByteArray(64) { it.toByte() }, ByteArray(64) { 7 }, "LIVE").apply { sequence = 5 }
        val bytes = PacketPacker(null, "message.json").apply { setField("json", "{\"a\":1}") }.pack(session)!!

        val fields = Packet("", bytes).deserialize(session)!!
        assertEquals("{\"a\":1}", (fields["protected_payload"] as Map<*, *>)["json"])
        assertEquals(5, fields["source_participant_id"])

        bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
        assertNull(Packet("", bytes).deserialize(session))
    }
}
