package com.fenmeren.xboxStream.connection

import com.fenmeren.xboxStream.logging.Logger
import com.fenmeren.xboxStream.utils.slice
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UdpSocket(var callback: UdpCallback) {
    var socket: DatagramSocket? = null
        private set
    private var recvPacket: DatagramPacket? = null
    private var buffer: ByteArray? = null
    var host: String? = ""
        private set
    var port: Int = -1
        private set

    /**
     * To always have the local port the same, the udp socket must have a
     * pre-binded datagram socket.
     */
    fun bind(host: String?, port: Int) {
        Logger.log("xboxOne udp socket pre bound")
        this.port = port
        this.host = host
        // Created unbound so that reuseAddress can be set before binding; it has no guaranteed
        // effect once the socket is bound.
        socket = DatagramSocket(null)
        socket!!.reuseAddress = true
        // Binds the wildcard address; host is only the send destination.
        socket!!.bind(InetSocketAddress(port))
        Logger.log("xboxOneudp socket bound")
    }

    suspend fun listenPersistently(timeout: Int, bufferSize: Int) {
        while (socket!!.isBound) {
            mReceive(timeout, bufferSize)
            // As we want a persistent udp connection (ugh tcp emulation),
            // we pass the data to the callback directly.
            // When the socket is closed we throw an exception in mReceive
            // or return earlier from there
            callback.onUdpData(takeReceivedData())
        }
    }

    internal suspend fun mReceive(timeout: Int, bufferSize: Int): DatagramPacket {
        return withContext(Dispatchers.IO) {
            // A new buffer each call; a datagram longer than bufferSize is truncated to fit.
            buffer = ByteArray(bufferSize)
            recvPacket = DatagramPacket(buffer, buffer!!.size)
            socket!!.soTimeout = timeout
            // Timeouts and socket errors are swallowed, and the unfilled packet is returned with a
            // null address.
            try {
                socket!!.receive(recvPacket)
            } catch (e: SocketTimeoutException) {
                println(e)
            } catch (e: SocketException) {
                println(e)
            }
            recvPacket!!
        }
    }


    /* TODO: What happens if we call connect again after disconnect? UDP SOCKET*/
    fun close() {
        Logger.log("xboxOne udp socket killed")
        try {
            socket?.disconnect()
        } catch (e: Exception) {
            println(e)
        }
        try {
            socket?.close()
        } catch (e: Exception) {
            println(e)
        }
        recvPacket = null
        buffer = null
        host = null
        port = -1
    }

    suspend fun send(data: ByteArray) {
        withContext(Dispatchers.IO) {
            try {
                // Sends nothing after close() resets port to -1; before bind() the null socket
                // throws and is only logged.
                if (socket!!.isClosed || port == -1) return@withContext
                val packet = DatagramPacket(data, 0, data.size, InetAddress.getByName(host), port)
                socket!!.send(packet)
            } catch (e: Exception) {
                Logger.log("Got crash with sending from udp socket: " + e.localizedMessage)
            }
        }
    }

    suspend fun sendAndReceive(
        data: ByteArray,
        timeout: Int = 5000,
        bufferSize: Int = 1200
    ): ByteArray? {
        return withContext(Dispatchers.IO) {
            send(data)
            // A failed send is only logged, so this still waits up to timeout.
            mReceive(timeout, bufferSize)
            // As we currently do a request/response like scheme,
            // we just return the data we received.
            // TODO: What happens on timeouts?
            takeReceivedData()
        }
    }

    private fun takeReceivedData(): ByteArray? {
        // A null address means receive never completed, so callers get null.
        if (recvPacket!!.address != null) {
            // Copies only the received bytes, e.g. a 48-byte datagram in a 1200-byte buffer yields
            // 48 bytes.
            val out = slice(recvPacket!!.data, 0, recvPacket!!.length)
            buffer = out
            recvPacket = null
            return out
        }
        buffer = null
        recvPacket = null
        return null
    }
}
