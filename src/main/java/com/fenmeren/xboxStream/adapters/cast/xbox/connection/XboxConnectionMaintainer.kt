/*
 * Keeps a console UDP session alive: maintainConnection sends an initial payload, then listens on
 * the callback's channel, and each datagram delivered to onUdpData is parsed as a heartbeat. A
 * parsed heartbeat reports readiness, sends its data payload back and passes any attached JSON to
 * an interpreter that the callback creates. The session, channel and parser are read from the
 * callback on every access, so they may change between packets. reset zeroes the counter and
 * points the socket's callback at this instance.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.connection.UdpCallback
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import javax.crypto.IllegalBlockSizeException

class XboxConnectionMaintainer(private val callback: XboxConnectionMaintainerCallback):UdpCallback {

    /**
     * Counts every onUdpData call, including ones later dropped for null data; reset sets it back
     * to zero.
     */
    private var pongCount: Int = 0
    private val responseInterpreter get() = callback.responseInterpreter
    private val socket get() = callback.channel
    private val xboxObj get() = callback.currentXbox
    /**
     * Assigned only in onUdpData, before ackMessage reads it, so ackMessage must not run before
     * the first heartbeat is parsed.
     */
    private lateinit var heartbeatRes: ResponseResult

    override suspend fun onUdpData(data: ByteArray?, exception: Exception?) {
        withContext(Dispatchers.IO) {

        // Counting happens before the null checks, and the exception argument is never inspected.
        pongCount += 1
        println("pong: $pongCount")

        val tempXbox = xboxObj ?: return@withContext
        val interpreter = responseInterpreter ?: return@withContext
        val response = data ?: return@withContext

            heartbeatRes = interpreter.parseHeartbeat(response, tempXbox)

            heartbeatRes.error?.let{

                // Only an IllegalBlockSizeException is reported as a connection error; any other
                // parse error drops the packet silently, and neither case reaches
                // onConnectionReady.
                if (heartbeatRes.error is IllegalBlockSizeException) {
                    callback.onConnectionError()
                }

                return@withContext
            }

            // Fires for every successfully parsed heartbeat, not just the first.
            callback.onConnectionReady()

            //If heartbeat data is not null, send ack
            heartbeatRes.data?.let {
                ackMessage()
            }

        }
    }

    /**
     * Send acknowledgement to the console that the game stream connection was OK.
     */
    private suspend fun ackMessage():JSONObject? {
        return withContext(Dispatchers.IO) {
        // The only caller runs this after checking that data is non-null.
        sendToUdp(heartbeatRes.data!!)
            val ojs = heartbeatRes.json?:return@withContext null
            // With no interpreter from the callback, the JSON is returned unhandled; onUdpData
            // ignores the return value either way.
            val interpreter = callback.createInterpreter(ojs) ?: return@withContext ojs
            interpreter.onJsonMessage(ojs)
        ojs
        }
    }

    /**
     * Starts maintaining the UDP connection: the first heartbeat is sent,
     * then the socket listens persistently for incoming data.
     */
    suspend fun maintainConnection(payloadRes: ByteArray) {
        withContext(Dispatchers.IO) {

        sendToUdp(payloadRes)

        // Listen failures reach onListenError wrapped in ConnectionException; with no channel, only
        // the first send is attempted.
        try {
            (socket ?: return@withContext).listenPersistently(0,350)
        } catch (e: Exception) {
            println("Crashed on XboxConnectionMaintainer: $e")
            callback.onListenError(ConnectionException(e))
        }
        }
    }

    /**
     * Call before listening so incoming datagrams reach this instance's onUdpData.
     */
    fun reset() {
        pongCount = 0
        socket?.callback = this
    }

    private suspend fun sendToUdp(bytes: ByteArray){
        withContext(Dispatchers.IO) {
        // Send failures are printed and swallowed, so maintainConnection still goes on to listen
        // after a failed first send.
        try {
            (socket ?: return@withContext).send(bytes)
        } catch (e:Exception){
            println("stopped crash from udp maintainer!")
            println(e)
        }
        }
    }
}
