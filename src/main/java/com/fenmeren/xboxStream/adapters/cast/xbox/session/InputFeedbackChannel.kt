/*
 * Feedback side of the input handshake: on open it forwards its flags to the session and
 * immediately sends a ServerHandshake built by SettingsFactory.createLimits. Incoming messages are
 * dispatched by the streamer type in their header; ClientHandshake and Frame messages are only
 * logged, and other types print an unknown-message notice.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.format.builder.SettingsFactory
import java.util.LinkedHashMap

class InputFeedbackChannel(
    protocol: XboxSession,
    channelId: Int,
    name: String,
    flags: LinkedHashMap<*, *>
) : BaseChannel(protocol, channelId, name, flags) {

    override fun onMessage(msg: LinkedHashMap<String, *>) {
        println("TCP/UDP: InputFeedbackChannel -on_message-")
        val header = msg["header"]!! as LinkedHashMap<* , *>
        // Throws if header or streamer is missing; an unmatched type falls to the else branch.
        val type = (header["streamer"]!! as LinkedHashMap<* , *>)["type"] as Int
        when (type) {
            OsEnum.frameTypes["ClientHandshake"] -> onClientHandshake(msg)
            OsEnum.frameTypes["Frame"] -> onFrame(msg["payload"] as LinkedHashMap<String, NanoType<*>>?)
            else -> println("Unknown message received on InputFeedbackChannel: $msg")
        }
    }

    override fun onOpen(flags: ByteArray) {
        println("TCP: InputFeedbackChannel -on_open-")
        protocol.sendFlags(flags, channelId)
        sendServerHandshake()
    }

    fun onClientHandshake(msg : LinkedHashMap<String, *>) {
        println("TCP: InputFeedbackChannel -on_client_handshake-")
        println("InputFeedbackChannel ClientHandshake: $msg")
    }

    fun onFrame(map: LinkedHashMap<String, NanoType<*>>?) {
        println("UDP: InputFeedbackChannel -on_frame-")
        println("InputFeedbackChannel Frame: $map")
    }

    fun sendServerHandshake() {
        println("TCP: InputFeedbackChannel -server_handshake-")
        // Random integer from 0 to 500 inclusive, new on every handshake, passed with the fixed
        // values below.
        val arr = (0..500).random()
        val settings = SettingsFactory.createLimits(3, 1280, 720, 0, arr)
        sendMessage(OsEnum.frameTypes["ServerHandshake"]!!.toInt() ,settings as LinkedHashMap<String, Any>)
    }
}
