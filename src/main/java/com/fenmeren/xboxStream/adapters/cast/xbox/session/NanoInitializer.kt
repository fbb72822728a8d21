/*
 * Starts the streaming connection to a console, then keeps sending a game stream start message.
 * connect reads the TCP and UDP ports from a JSON reply and builds a StreamConnector. That
 * connector reports back through the ChannelHost methods here, which forward errors, the scope and
 * close to the InitializerCallback. sendGamestreamStartMessageReq waits for the session's media
 * channel id, packs the message onto that channel and resends it until streaming is switched off.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import android.content.Context
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketPacker
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.connection.UdpSocket
import com.fenmeren.xboxStream.search.ConnectionException
import com.fenmeren.xboxStream.utils.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NanoInitializer(
    private val callback: InitializerCallback
) : ChannelHost {

    private var currentSession: StreamConnector? = null
    /**
     * Checked by the resend loop; setStreaming(false) is the only way to end it.
     */
    private var streaming = true

    private val currentXbox: Session?
        get() = callback.currentXbox

    val connection: UdpSocket?
        get() = callback.channel

    private fun startSession(streamingIp: String, tcpPort: Int, udpPort: Int) {
        // Without a current session nothing is started and currentSession keeps its old value.
        if (currentXbox == null) return
        currentSession = StreamConnector(this)
        currentSession!!.connect(streamingIp, tcpPort, udpPort)
    }

    override fun bindSearch(error: ConnectionException) {
        callback.onError(error)
    }

    override val scope : CoroutineScope
        get() {
            return callback.scope
        }

    override fun setControlChannel(controlChannel: ControlChannel) = super.setControlChannel(controlChannel)
    /**
     * Closing is reported to the callback as readiness.
     */
    override fun close() = callback.onReady()

    fun getSession(): StreamConnector? = currentSession

    /**
     * Disconnects and resets the connector's session, then drops the reference so getSession
     * returns null.
     */
    fun stopSession() {
        currentSession?.stopSession()
        currentSession = null
    }

    fun disconnectSession() {
        currentSession?.closeSession()
    }

    fun isStreaming() = streaming
    fun setStreaming(streaming: Boolean) {
        this.streaming = streaming
    }

    suspend fun sendGamestreamStartMessageReq(context: Context): Exception? = withContext(Dispatchers.IO) {
        println("streaming enabled! sending Gamestream Start Message")

        val openStreamJson: JSONObject? = DeviceUtils.readJsonAsset(
            "openStreamingJson.json", context
        )

        var startPacker = PacketPacker(null, "message.json")
        startPacker.setField("json", openStreamJson.toString())

        val xbox = currentXbox!!

        var waitTime = System.currentTimeMillis()
        // The deadline is ten seconds after the call, so waitForMediaId polls about twenty times
        // at 500 ms each.
        waitTime += 10000
        val key: ByteArray? = waitForMediaId(xbox, waitTime)
        if (key == null) return@withContext Exception("Failed to send game stream message")

        // The session counter is advanced once before packing and again after a packet is built.
        xbox.nextCounter()

        startPacker.setChannel(xbox.mediaChannelId!!)
        val startStreamPacket = startPacker.pack(xbox)
        println("is packed stream request null? ${startStreamPacket == null}")

        if (startStreamPacket != null) {
            xbox.nextCounter()

            // Set true again here, so a setStreaming(false) made before this point does not stop
            // the loop.
            streaming = true

            println("starting stream requests sequence...")
            try {
                // The packet is built once and the same bytes are resent every 1200 ms; the
                // function returns null only after streaming becomes false.
                while (streaming) {
                    println("sending stream request!")

                    sendStreamRequest(startStreamPacket)
                    delay(1200)
                }
            } catch (e: Exception) {
                return@withContext Exception("Failed to send game stream message")
            }
        } else return@withContext Exception("Failed to send game stream message")

        return@withContext null
    }

    private suspend fun sendStreamRequest(startStreamPacket: ByteArray) {
        connection?.send(startStreamPacket)
    }

    fun connect(jsonRes: JSONObject, ip: String){
        // getInt throws JSONException if tcpPort or udpPort is missing or not a number.
        startSession(ip,jsonRes.getInt("tcpPort"),jsonRes.getInt("udpPort"))
    }

    // Polls every half second until the media channel id is available or the deadline passes
    private suspend fun waitForMediaId(xbox: Session, waitTime:Long): ByteArray? {
        // The deadline is checked first, so an id that arrives after it is not returned.
        if(System.currentTimeMillis() > waitTime) return null
        if(xbox.mediaChannelId != null){
            println("media channel no null")
            return xbox.mediaChannelId
        } else {
            println("waiting for another half a second")
            delay(500)
            return waitForMediaId(xbox,waitTime)
        }
    }
}
