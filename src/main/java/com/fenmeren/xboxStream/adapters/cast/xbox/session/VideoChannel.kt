/*
 * Runs the video channel handshake. A server handshake message triggers a client handshake with
 * the first offered format, followed by control requests that repeat until UDP data arrives.
 * handleBuffer only sets enabled, and that stops the retries. onOpen clears enabled and sends the
 * open flags. Messages are dispatched by header.streamer.type against OsEnum.videoPayloadTypes.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.format.builder.StreamFactory
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoChannel(
        protocol: XboxSession,
        channelId: Int,
        channelName: String,
        flags: LinkedHashMap<out Any,out  Any>,
):BaseChannel(protocol, channelId, channelName, flags) {



    override fun handleBuffer(message: ByteArray) {
        // Any datagram routed here marks the stream as flowing; its bytes are not read.
        enabled = true
    }


    override fun onMessage(msg: LinkedHashMap<String, *>) {
        val header = msg["header"]!! as LinkedHashMap<*, *>
        val streamHeader = header["streamer"]!! as LinkedHashMap<*, *>
        val type = streamHeader["type"] as Int

        val VIDEOTYPEDATA = OsEnum.videoPayloadTypes["Data"]

        // A Data-type message arriving here raises an exception.
        if (VIDEOTYPEDATA != null && type == VIDEOTYPEDATA) {
            throw Exception("y m here?")
        }


        val SERVERHANDSHAKE = OsEnum.videoPayloadTypes["ServerHandshake"]
        if (SERVERHANDSHAKE != null && type == SERVERHANDSHAKE) {
            handleServerHandshake(msg)
        } else {
            println("Unknown message received on VideoChannel: $msg")
        }
    }

    override fun onOpen(flags:ByteArray ) {
        println("UDP: Video: on open")
        this.enabled = false
        this.protocol.sendFlags(flags, channelId)
    }

    fun sendHandshake(videoFormat: LinkedHashMap<String, Int> ){
        println("TCP: Sending VideoChannel -Client Handshake-")

        val payload = StreamFactory.createFormat(this.channelId, videoFormat)
        val videoshake = OsEnum.videoPayloadTypes["ClientHandshake"]!!
        this.sendMessage(videoshake.toInt(), payload)

    }

    fun sendControl(config:Boolean = true) {
        println("TCP: Sending VideoChannel -Control-")
        val payload = when {
            config -> StreamFactory.createFullStream(true,true)
            else -> StreamFactory.createFullStream(false, false, true)
        }
        // The retry loop only starts when the allow_video_stream option is on; otherwise no
        // control request is sent.
        if(OptionsMenuItems.getBoolOption("allow_video_stream")) {
            this.protocol.callback.scope.launch(Dispatchers.IO){
                delay(1500)
                var rounds = 0
                val maxRounds = 10
                // After 1500 ms, up to 11 requests go out (rounds 0 to 10), 1200 ms apart. enabled
                // is checked before each wait, so data that arrives during a wait still lets that
                // round's request go out.
                while (rounds <= maxRounds) {
                    if(enabled){
                        break
                    }
                    delay(1200)
                    println("sending video control request!!")
                    this@VideoChannel.sendMessage(
                        OsEnum.videoPayloadTypes["Control"]!!.toInt(),
                        payload as LinkedHashMap<String, Any>
                    )
                    rounds++
                }
            }
        }

    }

    fun handleServerHandshake(msg:LinkedHashMap<String, *>) {
        println("TCP: Got VideoChannel -Server Handshake-")
        val content = msg["payload"] as LinkedHashMap<String, NanoType<Any>>

        this.setLastSeen(content.get("reference_timestamp")!!.value as Long?)
        val availableFormats = content["formats"]!!.value!!  as ArrayList<LinkedHashMap<String, Int>>
        // The server's first listed format is the one requested, and the handshake is sent before
        // the control request.
        this.sendHandshake(availableFormats[0])
        this.sendControl()
    }
}
