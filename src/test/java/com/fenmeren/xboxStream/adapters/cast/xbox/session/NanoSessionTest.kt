package com.fenmeren.xboxStream.adapters.cast.xbox.session

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.adapters.cast.xbox.XboxAdapter
import com.fenmeren.xboxStream.adapters.cast.xbox.XboxOneConnection
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.nano.video.VideoDecoder
import com.fenmeren.xboxStream.search.ConnectionException
import com.fenmeren.xboxStream.utils.views.textureview.TextureEvent
import com.fenmeren.xboxStream.utils.views.textureview.TextureEventBus
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

/**
 * A console stand-in on 127.0.0.2 (TCP control, UDP data, in the wire format the session code
 * reads) takes the adapter's nano session from the ports JSON to video, audio and input.
 */
@RunWith(RobolectricTestRunner::class)
class NanoSessionTest {
    // Channel ids whose low byte routes UDP packets: 0 video, 1 audio.
    private val video = 0x100; private val audio = 0x101; private val input = 0x102
    private val feedback = 0x103; private val control = 0x104
    /**
     * Main dispatcher with its own Job, so tearDown can cancel everything launched on it.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Created unbound so reuseAddress is set before bind; the 10 s timeout bounds the blocking
     * receive of the UDP handshake.
     */
    private val udpPeer = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.2", 0)); soTimeout = 10000 }
    private val tcpPeer = ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))
    /**
     * Set by reportOnConnected and read back through isConnected.
     */
    private var connected = false
    private val host = object : XboxAdapter {
        override val context: Context get() = RuntimeEnvironment.getApplication()
        override val scope get() = this@NanoSessionTest.scope
        override val name = "console"
        override fun onConnectionFailed(exception: ConnectionException?) {}
        override fun updateConnectionStatus(msg: String) {}
        override fun reportOnConnected() { connected = true }
        override fun getAddress() = "127.0.0.2"
        override val isConnected get() = connected
    }
    private val adapter = XboxOneConnection(host)

    /**
     * Each Int as 4 little-endian bytes: le(1, 2) is 01 00 00 00 02 00 00 00.
     */
    private fun le(vararg ints: Int) = ByteBuffer.allocate(ints.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { ints.forEach { putInt(it) } }.array()
    /**
     * Twelve big-endian bytes whose second byte is the payload type and whose last two carry the
     * channel id, which sent() and the byte-11 check read back.
     */
    private fun header(type: Int, channel: Int) = ByteBuffer.allocate(12).put(0x80.toByte()).put(type.toByte()).putShort(0).putInt(0).putShort(7).putShort(channel.toShort()).array()
    /**
     * The message type lands at byte 24 (12 header bytes plus three 4-byte ints), where sent()
     * reads it; the payload follows its own 4-byte length.
     */
    private fun streamer(channel: Int, type: Int, payload: ByteArray) = header(0x23, channel) + le(3, 1, 0, type) + le(payload.size) + payload
    /**
     * Prefixes each packet with its little-endian 4-byte length, the framing the read() helper
     * undoes.
     */
    private fun framed(vararg packets: ByteArray) = packets.fold(ByteArray(0)) { all, p -> all + le(p.size) + p }
    /**
     * The name length goes as a little-endian 16-bit value with a zero high byte, so it holds only
     * lengths up to 255.
     */
    private fun create(channel: Int, name: String) = header(0x61, channel) + le(2) + byteArrayOf(name.length.toByte(), 0) + name.toByteArray() + le(0)

    private fun waitFor(what: String, check: () -> Boolean) {
        // A deadline on nanoTime, not wall time, so clock changes cannot shorten or stretch the 10
        // s.
        val until = System.nanoTime() + 10_000_000_000
        while (!check()) {
            assertTrue("no $what", System.nanoTime() < until)
            // One task at a time: a running decoder keeps the main looper busy.
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(2)
        }
    }

    @After
    fun tearDown() {
        // TextureEventBus is a process-wide singleton whose listeners stay registered, so a type 3
        // event goes out to stop any decoder a test started before the adapter disconnects and the
        // scope and sockets close.
        TextureEventBus.getInstance().post(TextureEvent(3, SurfaceTexture(0)))
        adapter.disconnect()
        scope.cancel()
        udpPeer.close()
        tcpPeer.close()
    }

    /**
     * Filled from the codec shadow's callback and read by waitFor checks, so it is a synchronized
     * list and the checks lock it while iterating.
     */
    private val decoded = Collections.synchronizedList(ArrayList<ByteArray>())
    /**
     * Registers a fake H.264 decoder with 100000-byte input and output buffers that records each
     * input it gets.
     */
    private fun addDecoder() = ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(100000, 100000) { inBuf, outBuf ->
        if (inBuf.hasRemaining()) decoded.add(ByteArray(inBuf.remaining()).also { inBuf.duplicate().get(it) })
        outBuf.put(inBuf)
    })

    @Test
    fun videoDecoderDropsALatePacketOfAnEarlierFrame() {
        addDecoder()
        // Started directly with a type 1 event rather than through the bus, so only this decoder
        // runs.
        val decoder = VideoDecoder()
        decoder.onTextureEvent(TextureEvent(1, SurfaceTexture(0)))
        // Frames 1 to 3 of 8 bytes in two packets each; frame 1's second packet comes again amid frame 3.
        fun part(frame: Int, offset: Int) = ByteArray(4) { (frame * 10 + offset + it).toByte() }
        // part(2, 4) is bytes 24 to 27, so each part is unique and a misplaced packet shows in the
        // output; frame 1's repeated second part arrives after frame 3 has begun and must not be
        // emitted again.
        for ((frame, offset) in listOf(1 to 0, 1 to 4, 2 to 0, 2 to 4, 3 to 0, 1 to 4, 3 to 4))
            // Each packet declares an 8-byte frame in 2 packets of 4 bytes at its offset, in the
            // field order the comment in the next test lists.
            decoder.feed(header(0x23, video) + le(3, 1, 0, 4, frame, 0, 0, 8, 2, offset, 4) + part(frame, offset))
        waitFor("three frames") { decoded.size >= 3 }
        // Exactly frames 1, 2 and 3 in order, each its two parts joined; the late packet adds
        // nothing to them.
        assertEquals((1..3).map { (part(it, 0) + part(it, 4)).toList() }, decoded.take(3).map { it.toList() })
    }

    @Test
    fun nanoSessionOpensChannelsFeedsDecoderAndAudioAndSendsInput() {
        addDecoder()
        val played = Collections.synchronizedList(ArrayList<ByteArray>())
        // Records every buffer written to an AudioTrack, so the PCM sent later can be found.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.add(data) }
        val received = Collections.synchronizedList(ArrayList<ByteArray>())
        // Plays the console's TCP side on its own thread; runCatching swallows the exception its
        // endless read hits once tearDown closes the sockets.
        Thread {
            runCatching {
                tcpPeer.accept().use { socket ->
                    val inStream = DataInputStream(socket.getInputStream())
                    // Undoes framed: a little-endian length read as a big-endian int, hence
                    // reverseBytes, then that many bytes.
                    fun read() = ByteArray(Integer.reverseBytes(inStream.readInt())).also { inStream.readFully(it) }
                    // The first frame the app sends, the client handshake checked below.
                    received.add(read())
                    val names = OsEnum.channelClassNames
                    socket.getOutputStream().write(framed(
                        header(0x60, 0) + byteArrayOf(1, 7, 0),
                        create(video, names["Video"]!!), create(audio, names["Audio"]!!), create(input, names["Input"]!!),
                        create(feedback, names["InputFeedback"]!!), create(control, names["Control"]!!),
                        *listOf(video, audio, input, feedback, control).map { header(0x61, it) + le(3, 0) }.toTypedArray(),
                        streamer(video, 1, le(5, 1280, 720, 30, 0, 0, 1, 30, 1280, 720, 0)),
                        streamer(audio, 1, le(4, 0, 0, 1, 2, 48000, 2)),
                        streamer(input, 1, le(1, 1280, 720, 10, 100))))
                    while (true) received.add(read())
                }
            }
        }.start()

        // What the console connection (stopped by the hidden protocol strings) leaves behind.
        XboxOneConnection::class.java.getDeclaredField("xboxCredentials").apply { isAccessible = true }.set(adapter, Session())
        // Hands the session the peers' TCP and UDP ports in the stream-state JSON.
        runBlocking { adapter.onStreamState(JSONObject().put("tcpPort", tcpPeer.localPort).put("udpPort", udpPeer.localPort)) }

        // Sent over TCP: payload type, channel id and, for streamer messages, the message type.
        fun sent() = synchronized(received) { received.map { p -> "%x/%x".format(p[1], ByteBuffer.wrap(p, 10, 2).short) + if (p[1] == 0x23.toByte()) "/" + p[24] else "" } }
        // Waits for both the connected report and a type 0 streamer message on the control channel
        // 0x104, the controller-added event.
        waitFor("controller added event") { connected && sent().contains("23/104/0") }
        // Bytes 13 and 14 of the handshake hold 53000 little-endian; as a signed short that is
        // 53000 − 65536 = −12536, so the mask restores 53000.
        assertEquals(53000, ByteBuffer.wrap(received[0], 13, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF)
        // The app must have answered the 0x60 message, opened all five channels, and sent a type 2
        // streamer message on video, audio and input and a type 1 on input feedback.
        assertTrue(sent().toString(), sent().containsAll(listOf("60/0", "61/100", "61/101", "61/102", "61/103", "61/104",
            "23/100/2", "23/101/2", "23/102/2", "23/103/1")))
        // Byte 11 is the low byte of the big-endian channel id, so 4 picks channel 0x104.
        val controllerAdded = received.first { it[1] == 0x23.toByte() && it[11] == 4.toByte() }
        // The same opcode 11 and the 1 and 3 that MessagePackerTest builds with createResponse(1,
        // 3).
        assertEquals(listOf(11, 1, 3), listOf(controllerAdded[36].toInt(), controllerAdded[38].toInt(), controllerAdded[39].toInt()))

        // The app's first datagram; byte 1 is its payload type.
        val udpHandshake = DatagramPacket(ByteArray(100), 100).also { udpPeer.receive(it) }
        assertEquals(0x64, udpHandshake.data[1].toInt())
        val app = InetSocketAddress("127.0.0.1", udpPeer.localPort)
        // SPS, PPS and IDR start codes, as one frame in one packet.
        val frame = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 1, 2, 3, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte(), 0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0)
        // A new texture through the bus, to the decoder the session registered, before any video
        // arrives.
        TextureEventBus.getInstance().post(TextureEvent(1, SurfaceTexture(0)))
        // Frame id, timestamp, frame size, packet count, offset and length, then the data.
        val videoPacket = header(0x23, video) + le(3, 1, 0, 4, 1, 0, 0, frame.size, 1, 0, frame.size) + frame
        udpPeer.send(DatagramPacket(videoPacket, videoPacket.size, app))
        adapter.startAudio()
        val pcm = ByteArray(64) { it.toByte() }
        // Streamer type 4 on the audio channel with the 64 PCM bytes after its own length field;
        // the check below expects them at the track unchanged.
        val audioPacket = streamer(audio, 4, le(0, 1, 0, 0, pcm.size) + pcm)
        udpPeer.send(DatagramPacket(audioPacket, audioPacket.size, app))
        waitFor("video frame at the decoder") { synchronized(decoded) { decoded.any { it.contentEquals(frame) } } }
        waitFor("audio at the track") { synchronized(played) { played.any { it.contentEquals(pcm) } } }

        // The controls view comes from the adapter, so its buttons report to the running session.
        val controls = adapter.createView(RuntimeEnvironment.getApplication())
        controls.findViewById<View>(R.id.a_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val inputFrame = DatagramPacket(ByteArray(200), 200)
        // A 1 ms timeout per try keeps each waitFor round short so main-looper tasks still run;
        // datagrams of other lengths are skipped until a 76-byte input frame arrives.
        waitFor("input frame") { udpPeer.soTimeout = 1; runCatching { udpPeer.receive(inputFrame) }.isSuccess && inputFrame.length == 76 }
        // Byte 56 (44 + 12) must be 1 once the A button is down.
        assertEquals(1, inputFrame.data[44 + 12].toInt())
    }
}
