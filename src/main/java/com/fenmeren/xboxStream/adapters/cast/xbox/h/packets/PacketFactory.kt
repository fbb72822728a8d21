/*
 * Assembles header-plus-payload maps for two control messages by pairing a PacketTemplates header
 * with the matching payload template; the returned map keeps header before payload.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.h.packets

import com.fenmeren.xboxStream.adapters.cast.xbox.session.OsEnum

class PacketFactory
{
    companion object
    {
        fun buildClientHandshake(connectionId: Int): LinkedHashMap<String, Any?>
        {
            // Control header with connection, channel and timestamp all 0 and sequence number 0;
            // the connection id travels only in the payload.
            val header = PacketTemplates.buildHeader(OsEnum.streamerTypes["Control"], 0,0,0, null,false,0)
            val payload = PacketTemplates.buildConnectionPacket(OsEnum.channelMessageTypes["ClientHandshake"]!!, connectionId)

            return linkedMapOf(
                "header" to header,
                "payload" to payload
            )
        }

        fun buildChannelOpen(flags: ByteArray, channelId: Int): LinkedHashMap<String, Any?>
        {
            val header = PacketTemplates.buildHeader(OsEnum.streamerTypes["ChannelControl"], 0,channelId)
            val payload = PacketTemplates.buildChannelPacket(OsEnum.channelMessageTypes["ChannelOpen"]!!, null,flags)

            return linkedMapOf(
                "header" to header,
                "payload" to payload
            )
        }
    }
}
