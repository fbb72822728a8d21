/*
 * Dispatches chat audio channel traffic: opening sends the received flags back through the session
 * for this channel, and each message is routed by the streamer type in its header.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

class ChatAudioChannel (
    protocol : XboxSession,
    channelId: Int,
    channelName: String,
    flags: LinkedHashMap<*, *>
):BaseChannel(protocol,channelId,channelName,flags) {
    //"""Chat Audio channel for Xbox"""
    override fun onOpen(flags: ByteArray) {
        println("TCP/UDP: ChatAudioChannel -on_open-")
        protocol.sendFlags(flags, channelId)
    }

    override fun onMessage(msg:  LinkedHashMap<String, *>) {
        println("TCP/UDP: ChatAudioChannel -on_msg-")
        // The header and its streamer map must both be present, or the non-null assertion throws.
        val mtype = (msg["header"]!! as LinkedHashMap<*, *>)["streamer"]
        val ctype = (mtype!! as LinkedHashMap<*, *>)["type"] as Int
        if(OsEnum.audioPayloadType["ClientHandshake"] == ctype){
            handleClientHandshake(msg)
        }
        if(OsEnum.audioPayloadType["Control"] == ctype) {
            handleControl(msg)
        }
        // Reached only for types that match neither handler, since both handlers end by throwing.
        println("Unknown message received on ChatAudioChannel: $msg")

    }

    fun handleClientHandshake(msg: LinkedHashMap<String, *>): Nothing {
        throw Error("We should configure audio input parameters / encoder here")

    }

    fun handleControl(msg: LinkedHashMap<String, *>): Nothing {
        throw Error("We should start streaming ChatAudio frames here")

    }

}
