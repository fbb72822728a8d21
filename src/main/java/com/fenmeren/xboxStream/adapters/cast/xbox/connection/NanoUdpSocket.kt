/*
 * Sends outgoing byte arrays over one UDP socket and receives datagrams on it, routing each one by
 * its type byte to a video decoder or an audio consumer. bindSocket must run before process or
 * listenPersistently, because both dereference the socket with !!. listenPersistently starts the
 * two consumer coroutines and then receives in a loop. Each received datagram is trimmed to its
 * length and sent into a bounded channel. Each consumer hands a packet to the callback before
 * decoding it.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.adapters.cast.xbox.nano.video.VideoDecoder
import com.fenmeren.xboxStream.adapters.cast.xbox.audio.decoder.AudioCallback
import com.fenmeren.xboxStream.adapters.cast.xbox.audio.decoder.AudioConsumer
import com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers.PacketSink
import com.fenmeren.xboxStream.connection.UdpCallback
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxStream.utils.slice
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

class NanoUdpSocket(
    coroutineScope: CoroutineScope,
    private val callback: UdpCallback
) : AudioCallback, PacketSink {
    private var scope: CoroutineScope = coroutineScope

    private var address: String? = ""
    /**
     * This is both the local bind port and the destination port used by process. A value of -1
     * means not yet bound, or closed, and blocks sends.
     */
    private var port: Int = -1
    private var socket: DatagramSocket? = null
    private var recvBuffer: ByteArray? = null
    private var recvPacket: DatagramPacket? = null
    private val audioConsumer: AudioConsumer = AudioConsumer(callback = this)
    private val videoDecoder: VideoDecoder = VideoDecoder()
    /**
     * Byte 11 of a packet is compared with this value, so a type of 0 selects the video queue.
     */
    private var videoType: Byte = 0
    private val audioType = 1.toByte()
    /**
     * With a capacity of 10, send suspends once the queue is full. That stalls the receive loop
     * until the video coroutine takes a packet.
     */
    private val videoQueue: Channel<ByteArray> = Channel(10)
    private val audioQueue: Channel<ByteArray> = Channel(10)


    override fun getCoroutineScope(): CoroutineScope? {
        return scope
    }

    /**
     * The address is resolved on every call. An IOException, which includes an unknown host, is
     * printed and the packet is dropped.
     */
    override suspend fun process(b: ByteArray) {
        withContext(Dispatchers.IO) {
            try {
                if (!socket!!.isClosed && getPort() != -1) socket!!.send(
                    DatagramPacket(
                        b,
                        0,
                        b.size,
                        InetAddress.getByName(getAddress()),
                        getPort()
                    )
                )
            } catch (e: IOException) {
                println("network is unreachable!")
            }
        }
    }

    fun bindSocket(address: String?, port: Int) {
        this.port = port
        this.address = address
        // The socket is created unbound so reuseAddress can be set first, because the option only
        // takes effect if it is set before binding.
        socket = DatagramSocket(null)
        socket!!.reuseAddress = true
        // A null address binds the wildcard address on the given port.
        socket!!.bind(InetSocketAddress(null as InetAddress?, port))
    }

    fun getSocket(): DatagramSocket? {
        return socket
    }

    fun getAddress(): String? {
        return address
    }

    fun getPort(): Int {
        return port
    }


    /**
     * A packet with no source address means receive timed out or failed. Otherwise only the
     * received length is kept: a 1500-byte buffer that holds a 40-byte datagram yields 40 bytes.
     */
    private fun consumeRecvPacket(): ByteArray? {
        if (recvPacket!!.address != null) {
            recvBuffer = recvPacket!!.data.slice(0, recvPacket!!.length)
            recvPacket = null
            return recvBuffer
        }
        recvBuffer = null
        recvPacket = null
        return null
    }


    private fun startAudioLoop() {
        scope.launch(Dispatchers.IO) {
            // Ends only when the channel is closed. receive suspends while the queue is empty.
            while (!audioQueue.isClosedForReceive) {
                val data: ByteArray = audioQueue.receive()
                callback.onUdpData(data)
                audioConsumer.processPacket(data)
            }
        }
    }

    private fun startVideoLoop() {
        scope.launch(Dispatchers.IO) {
            while (!videoQueue.isClosedForReceive) {
                val data: ByteArray

                data = videoQueue.receive()
                callback.onUdpData(data)
                videoDecoder.feed(data)
            }
        }
    }

    suspend fun listenPersistently(timeout: Int, buffer: Int) {
        startVideoLoop()
        startAudioLoop()
        // Each pass blocks for up to timeout milliseconds, then dispatches whatever arrived, or
        // null.
        while (socket!!.isBound) {
            mReceive(timeout, buffer)
            dispatchPacket(consumeRecvPacket())
        }
    }

    /**
     * A fresh buffer is allocated on each call. Timeouts and socket errors are printed and the
     * unfilled packet is returned. The caller ignores the return value and reads the shared
     * recvPacket field instead.
     */
    private suspend fun mReceive(timeout: Int, buffer: Int): DatagramPacket {
        return withContext(Dispatchers.IO) {
            recvBuffer = ByteArray(buffer)
            recvPacket = DatagramPacket(recvBuffer, recvBuffer!!.size)
            socket!!.soTimeout = timeout
            try {
                socket!!.receive(recvPacket)
            } catch (e: SocketTimeoutException) {
                println(e)
            } catch (e: SocketException) {
                println(e)
            }
            return@withContext recvPacket!!
        }
    }

    // Byte 11 of a packet holds its payload type, which selects the target queue
    private suspend fun dispatchPacket(b: ByteArray?) {
        // Null means nothing was received. Packets under 12 bytes, and types other than video and
        // audio, are dropped.
        if (b == null || b.size < 12) return
        if (b[11] == videoType) {
            videoQueue.send(b)
            return
        }
        if (b[11] == audioType) {
            audioQueue.send(b)
            return
        }
    }

    fun startAudioIfEnabled() {
        // Only the decoder's setup depends on the option; dispatchPacket still queues audio
        // packets either way.
        if (OptionsMenuItems.getBoolOption("allow_audio_stream")) audioConsumer.initialize()
    }

    fun close() {
        // Close and disconnect are tried separately so a failure in one still runs the other; port
        // -1 then stops sends. Close comes first: disconnect can wait for a receive in progress.
        try {
            if (socket != null) socket!!.close()
        } catch (e: Exception) {
            println(e)
        }
        try {
            if (socket != null) socket!!.disconnect()
        } catch (e: Exception) {
            println(e)
        }
        recvPacket = null
        recvBuffer = null
        address = null
        port = -1
    }
}
