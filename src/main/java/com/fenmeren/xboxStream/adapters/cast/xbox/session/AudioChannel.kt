/*
 * Runs the audio channel of a streaming session. It answers the server handshake, sends a client
 * handshake, and starts a loop that keeps sending a control message. On a server handshake it
 * stores the reference timestamp and takes the first offered format. It gives that format to
 * AudioConsumer and sends it back in the client handshake, then calls startControl. audioReceived
 * is cleared on open and set by any buffer or Data message, which stops the resend loop.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.audio.decoder.AudioConsumer
import com.fenmeren.xboxStream.adapters.cast.xbox.format.builder.RequestFactory
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * audioReceived records whether audio has arrived, and it stops the control resend loop.
 */
class AudioChannel(protocol: XboxSession, channelId: Int, name: String, flags: LinkedHashMap<*, *>) : BaseChannel(protocol, channelId, name, flags) {

    public override fun handleBuffer(buff: ByteArray) {
        audioReceived = true
    }

    public override fun onMessage(msg: LinkedHashMap<String, *>) {
        // The non-null assertions and casts throw if the header or streamer entry is missing or
        // has another shape.
        val header = msg["header"]!! as LinkedHashMap<*, *>
        val streamer = header["streamer"]!! as LinkedHashMap<*, *>
        val streamerType = streamer["type"] as Int
        if (streamerType == OsEnum.audioPayloadType.get("Data")) {
            audioReceived = true
        } else if (streamerType == OsEnum.audioPayloadType.get("ServerHandshake")) {
            handleServerHandshake(msg)
        } else {
            println("Unknown message received on AudioChannel: $msg")
        }
    }

    public override fun onOpen(flags: ByteArray) {
        println("TCP/UDP: Audio on open")
        audioReceived = false
        protocol.sendFlags(flags, channelId)
    }

    fun sendClientHandshake(audioFormat: LinkedHashMap<String, Int>): Unit {
        println("TCP: Sending AudioChannel -Client Handshake-")
        val data = RequestFactory.createRequest(this.resetInitialFrameId().toInt(), audioFormat)
        sendMessage(OsEnum.audioPayloadType.get("ClientHandshake")!!, data)
    }

    fun startControl(): Unit {
        println("TCP: Sending AudioChannel -Control-")
        val data = RequestFactory.createStreamConfig(false, true, false)
        // The control data is built first, but when the option is off nothing is sent and no loop
        // starts.
        if (!OptionsMenuItems.getBoolOption("allow_audio_stream"))
            return
        protocol.callback.scope.launch(Dispatchers.IO) {
            delay(1500)
            // This first send is outside the try, so an exception here ends the coroutine before
            // any resend.
            sendMessage(OsEnum.audioPayloadType.get("Control")!!, data)
            // Resend the control message every 2 seconds until audio data arrives
            var i = 0
            val max = 100
            // With i running from 0 to 100 inclusive, there are at most 101 resends 2 seconds
            // apart. That is about 202 seconds after the first send, unless audio arrives sooner.
            while (i <= max && !audioReceived) {
                delay(2000)
                try {
                    println("sending audio control!")
                    sendMessage(OsEnum.audioPayloadType.get("Control")!!, data)
                } catch (e: java.lang.Exception) {
                    println(e)
                }
                i++
            }
        }
    }

    fun handleServerHandshake(msg: LinkedHashMap<String, *>) {
        val payload: LinkedHashMap<String, NanoType<*>> = msg["payload"] as LinkedHashMap<String, NanoType<*>>
        println("TCP: Got AudioChannel -Server Handshake-")
        this.setLastSeen(payload["reference_timestamp"]!!.value as Long)
        val formats = payload["formats"]!!.value
        // Only the first offered format is used; an empty list throws IndexOutOfBoundsException.
        val format: LinkedHashMap<String, Int> = (formats!! as ArrayList<LinkedHashMap<String, Int>>).get(0)
        // The audio consumer plays the data in the format sent back in the client handshake.
        AudioConsumer.format = format
        this.sendClientHandshake(format)
        this.startControl()
    }
}
