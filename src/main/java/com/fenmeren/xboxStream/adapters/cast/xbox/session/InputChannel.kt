/*
 * Handles the input channel's side of a handshake over the session. An incoming ServerHandshake
 * records the initial frame id and triggers a ClientHandshake reply built by SettingsFactory,
 * after which the session is told it is ready. Messages are dispatched by the streamer type in
 * their header; FrameAck messages are only logged, and raw buffers are ignored. Opening the
 * channel just forwards its flags to the session.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.format.builder.SettingsFactory
import java.math.BigDecimal
import java.util.LinkedHashMap

class InputChannel(
    protocol: XboxSession,
    channelId: Int,
    name: String,
    flags: LinkedHashMap<*, *>
) : BaseChannel(protocol, channelId, name, flags) {
    private var timestamp : BigDecimal? = null;
    override fun onMessage(msg: LinkedHashMap<String, *>) {
        println("TCP/UDP: InputChannel -on_message-")
        val header = msg["header"]!! as LinkedHashMap<* , *>
        // Throws if header or streamer is missing, or if type is not an Int.
        val type = (header["streamer"]!! as LinkedHashMap<* , *>)["type"] as Int
        when (type) {
            OsEnum.frameTypes["ServerHandshake"] -> onServerHandshake(msg as LinkedHashMap<String, LinkedHashMap<*, *>>)
            OsEnum.frameTypes["FrameAck"] -> onFrameAck(msg)
            else -> println("Unknown message received on InputChannel{ $msg")
        }
    }

    override fun handleBuffer(buff: ByteArray) {

    }


    override fun onOpen(flags: ByteArray) {
        println("TCP: InputChannel -on_open-")
        protocol.sendFlags(flags, channelId)
    }

    fun clientHandshake(maxTouches: Int = 10) {
        println("TCP: InputChannel -client_handshake-")
        // 1E9 times 1000 gives 1E12, sent as the long 1000000000000.
        val timestamp = generateTimestamp() * BigDecimal.valueOf( 1000 )
        val settings = SettingsFactory.createSetting(maxTouches, timestamp.toLong())
        sendMessage(OsEnum.frameTypes["ClientHandshake"]!!.toInt(), settings as LinkedHashMap<String, Any>)
        // Runs only after the ClientHandshake has been handed to sendMessage.
        protocol.notifyReady()
    }

    fun generateTimestamp() : BigDecimal{
        timestamp = BigDecimal(1E9)
        println("generating: $timestamp")
        return timestamp!!
    }

    fun onFrameAck(msg: LinkedHashMap<String, *>) {
        println("UDP: InputChannel -on_frame_ack-")
        println("Acked InputFrame: %s: ${(msg.get("payload") as LinkedHashMap<* , *>).get("acked_frame")}")
    }

    fun onServerHandshake(msg: LinkedHashMap<String, LinkedHashMap<* , *>>) {
        println("TCP: InputChannel -on_server_handshake-")
        val payload = msg["payload"] as LinkedHashMap<String, Any>
        // A read value of -1 becomes 4294967295 below.
        val frameId = payload["initial_frame_id"] as UnsignedIntRefField
        // the initial frame id is taken as an unsigned 32-bit value
        initialFrameId = frameId.value!! .toInt().toLong() and 0xFFFFFFFFL
        clientHandshake()
    }



}
