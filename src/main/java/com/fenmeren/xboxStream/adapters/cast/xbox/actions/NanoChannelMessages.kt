/*
 * Builds the byte packets the handler sends to the console, using PacketPacker with a named
 * message type and its fields. The start-channel request is packed against a Session, while the
 * power-on packet is packed without one.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.actions

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketPacker
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto.ByteWriter

class NanoChannelMessages {
    /**
     * Advances the session counter before packing, so each request built uses up one counter value
     * even if pack returns null. title_id and activity_id are always 0.
     */
    private fun buildStartChannelRequest(xboxObj: Session, channelRequestId: Int, service: ByteArray): ByteArray? {
        val packetPacker = PacketPacker(null, "message.start_channel_request")
        packetPacker.setField("channel_request_id", channelRequestId)
        packetPacker.setField("title_id", 0)
        packetPacker.setField("service", service)
        packetPacker.setField("activity_id", 0)
        xboxObj.nextCounter()
        return packetPacker.pack(xboxObj)
    }

    fun buildLiveChannelRequest(xboxObj: Session): ByteArray? {
        val liveChannelByteArray = ByteWriter.toByteArray(liveChannelServiceBytes)
        // The live channel always uses request id 1 and the fixed 16-value service id below.
        return buildStartChannelRequest(xboxObj, 1, liveChannelByteArray)
    }

    /**
     * Needs only the live id, so it can be built before any session exists.
     */
    fun buildPowerOn(liveid: String): ByteArray? {
        val packetPacker = PacketPacker(null, "simple.poweron")
        packetPacker.setField("liveid", liveid)
        return packetPacker.pack()
    }

    /**
     * The getter builds a new array on each access, and ByteWriter.toByteArray turns it into
     * bytes.
     */
    private val liveChannelServiceBytes: Array<Int>
        get() = arrayOf(182, 161, 23, 216, 245, 226, 69, 215, 134, 46, 143, 216, 227, 21, 100, 118)
}
