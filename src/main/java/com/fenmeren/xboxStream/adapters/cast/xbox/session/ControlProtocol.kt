/*
 * Carries session messages over a TCP socket. Incoming chunks are unpacked by MessagePacker
 * against the listener's channels, and each non-null result is passed to listener.onMessage.
 * Outgoing maps are packed into frames and written in the order send is called. start must run
 * before any data arrives. Socket errors and listen failures reach listener.onError as a
 * ConnectionException.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.connection.Listener
import com.fenmeren.xboxStream.connection.TcpSocket
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.SocketException

class ControlProtocol(
    private val listener: PacketListener,
    address: String,
    port: Int,
) : Listener {

    val transport = TcpSocket(address, port, this)
    override fun onConnected() {
        println("control protocol connected!")
        // MessagePacker is a shared object, so its pending bytes are reset before any data from
        // this connection is unpacked.
        MessagePacker.pending = byteArrayOf()
        listener.onReady()
    }

    override suspend fun onData(data: ByteArray) = withContext(Dispatchers.IO){
        try {
            MessagePacker.unpackTcp(
                data,
                this@ControlProtocol.listener.channels
            ).forEach {
                // Null results from unpackTcp are skipped rather than passed on.
                it?.let {
                    this@ControlProtocol.listener.onMessage(it as LinkedHashMap<String, Any>)
                }
            }
        } catch (e: Exception) {
            // Any exception, whether from unpacking or from a handler, drops the rest of this
            // chunk and is only printed.
            println(e)
        }
    }

    override fun onDisconnected(e: Exception?) {
        super.onDisconnected(e)
    }

    override fun onSocketError(e: SocketException) {
        listener.onError(ConnectionException(e))
    }

    /**
     * The most recently queued write; each send chains onto it and then replaces it.
     */
    private var lastWrite: Job? = null

    /**
     * Packing happens on the caller's thread. Each write runs in its own coroutine and waits for
     * the one queued before it, so messages go out in the order send was called.
     */
    fun send(msg: LinkedHashMap<String, *>, coroutineScope: CoroutineScope) {
        val bytes = MessagePacker.packFrame(msg)
        val previous = lastWrite
        lastWrite = coroutineScope.launch(Dispatchers.IO) {
            previous?.join()
            transport.write(bytes)
        }
    }

    fun stop() {
        try {
            // Errors from closing are printed, not rethrown.
            transport.close()
            println("tcp killed!")
        } catch (e: Exception) {
            println(e)
        }
    }

    fun start(coroutineScope: CoroutineScope) {
        coroutineScope.launch(Dispatchers.IO) {
            println("starting control protocol!!")
            try {
                // Listening runs inside this coroutine until it ends or throws.
                transport.listenPersistentlySameCoroutine(2100)
            } catch (e: Exception) {
                println("Crashed on nanoProtocol: $e")
                listener.onError(ConnectionException(e))
            }

        }
    }

}
