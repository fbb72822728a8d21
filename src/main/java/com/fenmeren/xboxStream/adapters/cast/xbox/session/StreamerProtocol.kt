/*
 * Connects a UDP socket to a channel registry. start binds the socket and runs a persistent listen
 * loop on IO, and any listen failure reaches the registry as a ConnectionException. Each incoming
 * datagram is routed to a channel by the two-byte id at offsets 10 and 11. sendMessage packs a
 * message map and sends it in the background.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.connection.NanoUdpSocket
import com.fenmeren.xboxStream.connection.UdpCallback
import com.fenmeren.xboxStream.search.ConnectionException
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StreamerProtocol(
        val listener: CoroutineChannelRegistry,
        private val address: String,
        private val port: Int,
        coroutineScope: CoroutineScope
)  :UdpCallback {

    val udpClient = NanoUdpSocket(coroutineScope, this)
    var channelId = 0.toShort()

    fun close(){
        try {
            udpClient.close()
        } catch (e: Exception) {
            println(e)
        }
    }
    suspend fun sendData(data:ByteArray){
                this.udpClient.process(data)
    }

    fun sendMessage(msg:LinkedHashMap<String, *>) {
                var data = MessagePacker.packMessage(msg)
                println("**************************************************************** UDP SENT")
                // The send is launched on the registry's scope, so sendMessage returns before the
                // datagram goes out.
                listener.scope.launch(Dispatchers.IO){
                    sendData(data)
                }
    }

    override suspend fun onUdpData(data:ByteArray?, exception: Exception?) {
        withContext(Dispatchers.IO){
                val message = data ?: return@withContext
                // Packets shorter than 12 bytes cannot hold the id at offsets 10 and 11, so they
                // are dropped.
                if (message.size < 12) {
                    return@withContext
                }
                // ByteBuffer reads big-endian by default, so bytes 0x00 0x05 at offsets 10 and 11
                // give channel 5.
                val bb = ByteBuffer.wrap(message, 10, 2)
                val unsignedChannelId  = bb.short
                val channel = listener.channels[unsignedChannelId.toInt()] ?: return@withContext
                // channelId only changes for ids that match a registered channel.
                channelId = unsignedChannelId
                channel.handleBuffer(message)
        }
    }

    fun  start(coroutineScope: CoroutineScope) {

        udpClient.bindSocket(address, port)

        coroutineScope.launch(Dispatchers.IO){
            try{
                udpClient.listenPersistently(0,2100)
            }catch (e:Exception){
                listener.onError(ConnectionException(e))

            }
        }
    }

}
