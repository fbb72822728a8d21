/*
 * Handles the session's control channel. Incoming messages are dispatched on the payload opcode:
 * RealtimeTelemetry is ignored and anything else is printed. Opening sends the flags through the
 * session, then registers this channel with the callback after a delay on the callback's scope.
 * Outgoing control messages are wrapped by PayloadFactory and sent with sendMessage type 0, and
 * sendControllerAdded builds a device-added response and sends it as a ControllerEvent.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.format.builder.PayloadFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ControlChannel(
    protocol: XboxSession,
    channelId: Int,
    name: String,
    flags: LinkedHashMap<*, *>
): BaseChannel(
    protocol,
    channelId,
    name,
    flags
) {
    override fun onMessage(msg: LinkedHashMap<String, *>) {
        // Both `!!` lookups throw if the message lacks a payload map or the payload lacks an
        // opcode.
        val payload = msg["payload"]!! as LinkedHashMap<*, *>
        val opcode = payload["opcode"]!! as NanoType<*>
        when(opcode.value)  {
            OsEnum.sessionMessageTypes["RealtimeTelemetry"] -> {
                // telemetry messages need no handling here
            }
            else -> println("Unknown message received on ControlChannel: $msg")
        }
    }

    override fun onOpen(flags: ByteArray) {
        println("TCP: ControlChannel -on_open-")
        protocol.sendFlags(flags, this.channelId)
        protocol.callback.scope.launch(Dispatchers.IO) {
            // onOpen returns at once; setControlChannel only runs about 1500 ms later on the IO
            // dispatcher.
            delay(1500)
            println("reporting control channel opened!")
            protocol.callback.setControlChannel(this@ControlChannel)
        }
    }

    // Used internally for sending control messages over this channel
    fun sendControlMessage(opcode: Int, payload: LinkedHashMap<String, Any>) {
        println("UDP: ControlChannel -_send_control_msg-")
        sendMessage(0, PayloadFactory.createPayload(
            sequence,
            1,
            1406,
            opcode,
            payload)
        )
    }

    // Sends a controller-added event over this channel
    @Suppress("UNCHECKED_CAST")
    fun sendControllerAdded(
        gamepad_index: Int = 3,
    ) {
        println("UDP: ControlChannel -controller_added-")
        // Throws if deviceChangeTypes has no "Added" key, before anything is sent.
        val responseType = OsEnum.deviceChangeTypes["Added"]!!
        // Send msg that controller was added
        val response = PayloadFactory.createResponse(responseType, gamepad_index)
        println("Sending Controller added msg: $response")
        sendControlMessage(
            OsEnum.sessionMessageTypes["ControllerEvent"]!!,
            response as LinkedHashMap<String, Any>
        )
    }

}
