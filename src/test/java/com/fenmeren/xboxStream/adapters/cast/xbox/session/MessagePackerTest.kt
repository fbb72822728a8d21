package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.format.builder.PayloadFactory
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.PacketFactory
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.PacketTemplates
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.StreamPacketParser
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagePackerTest {
    @Test
    fun streamerPacketParsesBack() {
        val bytes = MessagePacker.packMessage(PacketTemplates.buildStreamerPacket(2, 1, 3, linkedMapOf("x" to UnsignedIntRefField(0x01020304)), 7))
        val reader = PacketReader(bytes)
        val header = StreamPacketParser.parseStreamPacket(reader)

        assertEquals(0x23, (header["flags"] as Map<*, *>)["payload_type"])
        assertEquals(7, (header["ssrc"] as Map<*, *>)["channel_id"])
        assertEquals(3, (header["streamer"] as Map<*, *>)["type"])
        assertArrayEquals(byteArrayOf(4, 3, 2, 1), StreamPacketParser.parsePayload(reader, header) as ByteArray)
    }

    @Test
    fun tcpFramesSurviveSplitReadsAndControlMessagesResolve() {
        val handshake = MessagePacker.packFrame(PacketFactory.buildClientHandshake(53000))
        assertEquals(0, MessagePacker.unpackTcp(handshake.copyOfRange(0, 7), null).count())
        val unpacked = MessagePacker.unpackTcp(handshake.copyOfRange(7, handshake.size), null).toList()
        assertEquals(53000, (unpacked.single()!!["payload"] as Map<*, *>)["connection_id"])

        // A cut-off frame from an ended session is not glued to the next session's first frame.
        val received = mutableListOf<LinkedHashMap<String, *>>()
        val packets = object : PacketListener {
            override val channels = linkedMapOf<Int, BaseChannel>()
            override fun onError(connectionException: ConnectionException) {}
            override fun onReady() {}
            override fun onMessage(msg: LinkedHashMap<String, *>) { received.add(msg) }
        }
        runBlocking { ControlProtocol(packets, "127.0.0.1", 0).onData(handshake.copyOfRange(0, 7)) }
        val next = ControlProtocol(packets, "127.0.0.1", 0)
        next.onConnected()
        runBlocking { next.onData(handshake) }
        assertEquals(53000, (received.single()["payload"] as Map<*, *>)["connection_id"])

        val host = object : ChannelHost {
            override val scope = GlobalScope
            override fun bindSearch(exception: ConnectionException) {}
            override fun close() {}
        }
        val name = OsEnum.channelClassNames["Control"]!!
        val channels = linkedMapOf<Int, BaseChannel>(5 to ControlChannel(XboxSession(host, "127.0.0.1", 0, 0), 5, name, linkedMapOf<Any, Any>()))
        val controllerAdded = PayloadFactory.createPayload(4, 1, 1406, 11, PayloadFactory.createResponse(1, 3) as HashMap<String, Any>)
        val frame = MessagePacker.packFrame(PacketTemplates.buildStreamerPacket(5, 4, 0, controllerAdded, 5))
        val payload = MessagePacker.unpackTcp(frame, channels).single()!!["payload"] as Map<*, *>
        assertEquals(listOf(4, 1, 1406, 11), listOf("prev_seq_dup", "unk1", "unk2", "opcode").map { (payload[it] as NanoType<*>).value })
    }
}
