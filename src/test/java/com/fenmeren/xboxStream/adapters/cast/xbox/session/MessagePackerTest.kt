/*
 * Covers MessagePacker, which packs streamer packets and unpacks TCP frames, together with
 * ControlProtocol on a real loopback socket. A packed streamer packet is parsed back with
 * StreamPacketParser. TCP frames split across reads must join up, bytes left by an ended protocol
 * must not leak into the next one, and control-channel messages resolve into named fields when a
 * channel map is given. The last test checks that sends issued back to back on an IO scope reach
 * the peer in the order they were called.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.format.builder.PayloadFactory
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.PacketFactory
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.PacketTemplates
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.StreamPacketParser
import com.fenmeren.xboxStream.search.ConnectionException
import android.os.Looper
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagePackerTest {
    @Test
    fun streamerPacketParsesBack() {
        // The payload is one u32, 0x01020304, sent on channel 7 with streamer type 3.
        val bytes = MessagePacker.packMessage(PacketTemplates.buildStreamerPacket(2, 1, 3, linkedMapOf("x" to UnsignedIntRefField(0x01020304)), 7))
        val reader = PacketReader(bytes)
        val header = StreamPacketParser.parseStreamPacket(reader)

        assertEquals(0x23, (header["flags"] as Map<*, *>)["payload_type"])
        assertEquals(7, (header["ssrc"] as Map<*, *>)["channel_id"])
        assertEquals(3, (header["streamer"] as Map<*, *>)["type"])
        // The u32 comes back as raw payload bytes in little-endian order, 04 03 02 01.
        assertArrayEquals(byteArrayOf(4, 3, 2, 1), StreamPacketParser.parsePayload(reader, header) as ByteArray)
    }

    @Test
    fun tcpFramesSurviveSplitReadsAndControlMessagesResolve() {
        val handshake = MessagePacker.packFrame(PacketFactory.buildClientHandshake(53000))
        // The first 7 bytes are not a whole frame, so nothing comes out; unpackTcp keeps them for
        // the next call.
        assertEquals(0, MessagePacker.unpackTcp(handshake.copyOfRange(0, 7), null).count())
        // The rest completes the frame, giving exactly one message with the connection id passed
        // to buildClientHandshake.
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
        // This protocol gets only the first 7 bytes and is then dropped, leaving them buffered as
        // in the split above.
        runBlocking { ControlProtocol(packets, "127.0.0.1", 0).onData(handshake.copyOfRange(0, 7)) }
        val next = ControlProtocol(packets, "127.0.0.1", 0)
        // onConnected comes before the new protocol's data, so the 7 old bytes are not read as the
        // start of its frame; single() fails if zero or two messages arrive.
        next.onConnected()
        runBlocking { next.onData(handshake) }
        assertEquals(53000, (received.single()["payload"] as Map<*, *>)["connection_id"])

        val host = object : ChannelHost {
            override val scope = GlobalScope
            override fun bindSearch(exception: ConnectionException) {}
            override fun close() {}
        }
        val name = OsEnum.channelClassNames["Control"]!!
        // Maps channel 5 to a ControlChannel so unpackTcp can decode that channel's payload by its
        // class.
        val channels = linkedMapOf<Int, BaseChannel>(5 to ControlChannel(XboxSession(host, "127.0.0.1", 0, 0), 5, name, linkedMapOf<Any, Any>()))
        val controllerAdded = PayloadFactory.createPayload(4, 1, 1406, 11, PayloadFactory.createResponse(1, 3) as HashMap<String, Any>)
        val frame = MessagePacker.packFrame(PacketTemplates.buildStreamerPacket(5, 4, 0, controllerAdded, 5))
        // The frame is a type 0 streamer message on channel 5; single() requires exactly one
        // message.
        val payload = MessagePacker.unpackTcp(frame, channels).single()!!["payload"] as Map<*, *>
        // The payload resolves to NanoType fields holding the four values createPayload was given,
        // in this order.
        assertEquals(listOf(4, 1, 1406, 11), listOf("prev_seq_dup", "unk1", "unk2", "opcode").map { (payload[it] as NanoType<*>).value })
    }

    @Test
    fun controlMessagesSentBackToBackGoOutInTheirOrder() {
        // Port 0 picks a free port; the backlog is 1 and accept waits at most 10 s.
        val peer = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 10000 }
        var ready = false
        val packets = object : PacketListener {
            override val channels = linkedMapOf<Int, BaseChannel>()
            override fun onError(connectionException: ConnectionException) {}
            override fun onReady() { ready = true }
            override fun onMessage(msg: LinkedHashMap<String, *>) {}
        }
        val scope = CoroutineScope(Dispatchers.IO)
        // start connects on the IO scope, and onReady then sets ready.
        val protocol = ControlProtocol(packets, "127.0.0.1", peer.localPort).apply { start(scope) }
        peer.accept().use { socket ->
            socket.soTimeout = 10000
            // Waits up to 5000 rounds of 2 ms, idling the main looper each round in case onReady
            // is delivered there.
            repeat(5000) { if (!ready) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) } }
            (1..200).forEach { protocol.send(PacketTemplates.buildStreamerPacket(it, it - 1, 0, linkedMapOf("x" to UnsignedIntRefField(it)), 5), scope) }
            val input = DataInputStream(socket.getInputStream())
            // Each frame: u32 LE length, the 12-byte header, then the streamer version and sequence (u32 LE).
            val order = (1..200).map { ByteArray(Integer.reverseBytes(input.readInt())).also { input.readFully(it) }.let { Integer.reverseBytes(ByteBuffer.wrap(it, 16, 4).int) } }
            // Sequence numbers 1 to 200, read at offset 16 (12 header bytes plus 4 version bytes),
            // must arrive in the order send was called, although every send goes through the IO
            // scope.
            assertEquals((1..200).toList(), order)
        }
        // Stops the protocol before its scope is cancelled and the server socket closed.
        protocol.stop()
        scope.cancel()
        peer.close()
    }
}
