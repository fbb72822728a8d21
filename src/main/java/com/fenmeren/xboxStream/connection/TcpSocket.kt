/*
 * Opens a TCP connection to ip and port on the IO dispatcher, then reads in a loop and hands each
 * chunk of received bytes to the listener until the socket closes. Connect and disconnect events
 * are delivered on the Main dispatcher. The connected flag keeps onConnected to one call per
 * connection. Writes go out over the same socket, and a SocketException from a write is passed to
 * the listener. listenPersistentlySameCoroutine must run first, because it creates the socket and
 * streams that write and close use.
 */
package com.fenmeren.xboxStream.connection

import com.fenmeren.xboxStream.utils.slice
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TcpSocket(val ip: String, val port: Int, val listener: Listener?) {
    private lateinit var socket: Socket
    private lateinit var outToServer: DataOutputStream
    private lateinit var inFromServer: DataInputStream
    /**
     * Set by reportConnected and cleared by onDisconnected, both on Main, so onConnected fires
     * only once until a disconnect.
     */
    private var connected = false

    companion object {
        /**
         * Size of the buffer for each read, so one onData call carries at most this many bytes.
         */
        private const val defaultReadLength = 2100
    }

    /**
     * Any error here, including a socket that was never created, is printed and not rethrown.
     */
    fun close() {
        try {
            socket.close()
        } catch (e: Exception) {
            println(e)
        }
    }

    //also creates streams
    private suspend fun create() = withContext(Dispatchers.IO) {
        val serverAddr = InetAddress.getByName(ip)
        socket = Socket(serverAddr, port)
        outToServer = DataOutputStream(socket.getOutputStream())
        inFromServer = DataInputStream(socket.getInputStream())
    }




    suspend fun listenPersistentlySameCoroutine(length: Int = defaultReadLength)= withContext(Dispatchers.IO) {
        create()
        while (true) {
            // Checked before every read, so once mRead closes the socket at end of stream, the
            // loop breaks on the next pass.
            if (socket.isConnected && !socket.isClosed) {
                // Runs on every pass, but it notifies the listener only the first time, while
                // connected is false.
                reportConnected(null)
                listener?.onData(mRead(length))
            } else {
                println("TCPP not connected!")
                break
            }
        }
        // Reports the disconnect with no cause.
        if (!socket.isConnected || socket.isClosed) onDisconnected()
        Unit
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun mRead(length: Int): ByteArray = withContext(Dispatchers.IO) {
        val data = ByteArray(length)
        // Read may return fewer bytes than length, so the count read is passed on. At the end of
        // the stream (-1) the socket is closed, which ends the listening loop.
        val read = inFromServer.read(data)
        if (read < 0) socket.close()
        slice(data, 0, maxOf(read, 0))

    }

    private suspend fun onDisconnected(e: Exception? = null) {
        withContext(Dispatchers.Main) {
            connected = false
            listener?.onDisconnected(e)
        }
    }

    private suspend fun reportConnected(scope: CoroutineScope? = null) {
        withContext(Dispatchers.Main) {
            if (!connected) {
                println("TCPP reporting connected")
                connected = true
                // The only caller passes no scope, so this path calls onConnected directly on
                // Main.
                scope?.launch(Dispatchers.Main) {
                    listener?.onConnected()
                } ?: listener?.onConnected()
            }
        }
    }

    /**
     * Writes to a closed socket are skipped with a printed note. Only SocketException reaches the
     * listener, and other I/O errors propagate to the caller.
     */
    suspend fun write(data: ByteArray) = withContext(Dispatchers.IO){
        try {
            if (!socket.isClosed)
                outToServer.write(data)
            else println("socket is closed! ignored")
        } catch (e: SocketException) {
            listener?.onSocketError(e)
        }
    }

}
