package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.adapters.cast.xbox.session.BaseChannel
import com.fenmeren.xboxStream.adapters.cast.xbox.nano.video.VideoDecoder
import com.fenmeren.xboxStream.adapters.cast.xbox.audio.decoder.AudioCallback
import com.fenmeren.xboxStream.adapters.cast.xbox.audio.decoder.AudioConsumer
import com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers.PacketSink
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxStream.utils.slice
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.d_2
import kotlinx.coroutines.h0
import kotlinx.coroutines.x0
import kotlinx.coroutines.channels.e_2
import kotlinx.coroutines.channels.f_2

class NanoUdpSocket(
    coroutineScope: h0
) : AudioCallback, PacketSink {
    private var scope: h0 = coroutineScope

    private var address: String? = ""
    private var port: Int = -1
    private var socket: DatagramSocket? = null
    private var recvBuffer: ByteArray? = null
    private var recvPacket: DatagramPacket? = null
    private val audioChannel: AudioConsumer = AudioConsumer(callback = this)
    private val videoChannel: VideoDecoder = VideoDecoder()
    private var videoType: Byte = 0
    private val audioType = 1.toByte()
    private val videoQueue: e_2<ByteArray> = f_2.a(10)
    private val audioQueue: e_2<ByteArray> = f_2.a(10)


    override fun getCoroutineScope(): h0? {
        return scope
    }

    override suspend fun process(b: ByteArray) {
        d_2.c(x0.b()) {
            try {
                // Sends are skipped while port is -1, before binding or after close; an
                // IOException drops the packet.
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

    /**
     * Created unbound so address reuse can be set before binding to all local interfaces on this
     * port.
     */
    fun bindSocket(address: String?, port: Int) {
        this.port = port
        this.address = address
        socket = DatagramSocket(null)
        socket!!.reuseAddress = true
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
     * A packet whose address is still null was never filled by receive, as after a timeout, and
     * yields null. Otherwise the payload is trimmed to the received length, e.g. 1200 of 4096
     * bytes.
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
        d_2.b(scope, x0.b()) {
            while (!audioQueue.a()) {
                val data: ByteArray = audioQueue.b()
                BaseChannel.setAudioActive(true)
                audioChannel.processPacket(data)
            }
        }
    }

    private fun startVideoLoop() {
        d_2.b(scope, x0.b()) {
            while (!videoQueue.a()) {
                val data: ByteArray

                data = videoQueue.b()
                BaseChannel.setVideoActive(true)
                videoChannel.feed(data)
            }
        }
    }

    suspend fun listenPersistently(timeout: Int, buffer: Int) {
        // Queue consumers start first so received packets have somewhere to go.
        startVideoLoop()
        startAudioLoop()
        while (socket!!.isBound) {
            mReceive(timeout, buffer)
            // mReceive must run first: consumeRecvPacket reads the packet it leaves and clears it
            // so each one is handled once.
            onNewDataStripped(consumeRecvPacket())
        }
    }

    private suspend fun mReceive(timeout: Int, buffer: Int): DatagramPacket {
        return d_2.c(x0.b()) {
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
            return@c recvPacket!!
        }
    }

    // Byte 11 of a packet holds its payload type, which selects the target queue
    private suspend fun onNewDataStripped(b: ByteArray?) {
        // Null means nothing was received. Packets must be at least 12 bytes, and types other than
        // video and audio are dropped.
        if (b == null) return
        if (b[11] == videoType) {
            videoQueue.c(b)
            return
        }
        if (b[11] == audioType) {
            audioQueue.c(b)
            return
        }
    }

    fun startAudioIfEnabled() {
        if (OptionsMenuItems.getBoolOption("allow_audio_stream")) audioChannel.initialize()
    }

    fun close() {
        // Disconnect and close are tried separately so a failure in one still runs the other; port
        // -1 then stops sends.
        try {
            if (socket != null) socket!!.disconnect()
        } catch (e: Exception) {
            println(e)
        }
        try {
            if (socket != null) socket!!.close()
        } catch (e: Exception) {
            println(e)
        }
        recvPacket = null
        recvBuffer = null
        address = null
        port = -1
    }
}
