/*
 * Decodes received packets from a PacketReader that advances with each read, so calls must follow
 * the packet's layout. parseStreamPacket reads the fixed header and, for streamer packets, the
 * streamer sub-header; parsePayload then takes that header map and dispatches on its payload type
 * to the matching payload reader, returning null for unknown types.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.h.packets

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.session.OsEnum
import com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra.FieldCodec
import com.fenmeren.xboxStream.utils.toHexString

class StreamPacketParser
{
    companion object Parser {
        /**
         * Reads the bit string of the two flag bytes by position: bits 0-1 version, 2 padding, 3
         * extension, 4-7 CSRC count, 8 marker. E.g. 1000000010100011 gives version 2, marker true
         * and payload type 0100011 = 35; with the marker clear, the 8-bit read from bit 8 gives
         * the same value since bit 8 is 0.
         */
        fun parseRtpHeader(flagsPayload: ByteArray): LinkedHashMap<String, Any> {
            val flags = FieldCodec().hexToBinary(flagsPayload.toHexString())
            val version = flags.substring(0, 2).toInt(2).toString()
            val padding = flags[2] == '1'
            val extension = flags[3] == '1'
            val csrcCount = flags.substring(4, 8).toInt(2).toString()
            val marker = flags[8] == '1'
            val payloadType = if (marker) flags.substring(9, 9+7).toInt(2) else flags.substring(8, 8+8).toInt(2)
            return linkedMapOf(
                "version" to version,
                "padding" to padding,
                "extension" to extension,
                "csrc_count" to csrcCount,
                "marker" to marker,
                "payload_type" to payloadType
            )
        }

        fun parseSsrc(ssrc: PacketReader): LinkedHashMap<String, Int> {
            val connectionId = ssrc.readShort()
            val channelId = ssrc.readShort()
            return linkedMapOf(
                "connection_id" to connectionId,
                "channel_id" to channelId
            )
        }

        fun parseControlHeader(struct: PacketReader): LinkedHashMap<String, Any?> {
            return linkedMapOf(
                "type" to struct.readBytes(1)[0].toInt(),
                "connection_id" to struct.readLength()
            )
        }

        fun parseChannelPayload(struct: PacketReader): LinkedHashMap<String, Any?> {
            val type = struct.readIntLE()
            val name = when (type) {
                OsEnum.channelMessageTypes["ChannelCreate"] -> struct.readString()
                else -> null
            }
            val flags = when (type) {
                OsEnum.channelMessageTypes["ChannelCreate"] -> readSizedBytes(struct)
                OsEnum.channelMessageTypes["ChannelOpen"] -> readSizedBytes(struct)
                OsEnum.channelMessageTypes["ChannelClose"] -> readSizedBytes(struct)
                else -> null
            }
            return linkedMapOf(
                "type" to type,
                "name" to name,
                "flags" to flags
            )
        }

        /**
         * Data whose header has connection id 0 and streamer type 0 is taken as all bytes left in
         * the packet; otherwise it is read as a length-prefixed block. Called only for streamer
         * packets, whose header holds the streamer key asserted here.
         */
        fun extractStreamerData(struct: PacketReader, header: LinkedHashMap<String, *>): ByteArray {
            val isInvalidHeader = header["ssrc"]!!
                .let { it as LinkedHashMap<*, *> }["connection_id"] == 0 &&
                    (header["streamer"]!! as LinkedHashMap<*, *>)["type"] == 0
            return if (isInvalidHeader) {
                struct.readBytes(struct.packet.size - struct.offset)
            } else {
                readSizedBytes(struct)
            }
        }

        /**
         * Reads an int length, then that many bytes; a negative length, or one past the bytes left
         * (e.g. 12 with 10 remaining), fails with IllegalArgumentException before any data is
         * read.
         */
        private fun readSizedBytes(struct: PacketReader): ByteArray {
            val length = struct.readIntLE()
            require(length >= 0 && length <= struct.packet.size - struct.offset) {
                "Invalid length field: $length"
            }
            return struct.readBytes(length)
        }

        fun parseUdpHandshake(struct: PacketReader): LinkedHashMap<String, ByteArray> {
            return linkedMapOf(
                "unk" to struct.readBytes()
            )
        }

        fun parseStreamPacket(payloadStruct: PacketReader): LinkedHashMap<String, Any>
        {
            // Reads follow the header layout: 2 flag bytes, a short sequence number, an int
            // timestamp, then the two shorts of the SSRC.
            val flags = parseRtpHeader(payloadStruct.readBytes(2))
            val streamEntry = linkedMapOf<String, Any>(
                "flags" to flags,
                "sequence_number" to payloadStruct.readShort(),
                "timestamp" to payloadStruct.readInt(),
                "ssrc" to parseSsrc(payloadStruct)
            )

            // Only streamer-type packets get the sub-header, so other header maps lack the
            // streamer key.
            if (flags["payload_type"] == OsEnum.streamerTypes["Streamer"]) {
                streamEntry["streamer"] = PacketTemplates.parseStreamerHeader(payloadStruct)
            }

            return streamEntry
        }

        fun parsePayload(payloadStruct: PacketReader, header: LinkedHashMap<String, *>): Any? {
            val payloadType = (header["flags"] as LinkedHashMap<*, *>)["payload_type"]
            return when (payloadType) {
                OsEnum.streamerTypes["Control"]           -> parseControlHeader(payloadStruct)
                OsEnum.streamerTypes["ChannelControl"]    -> parseChannelPayload(payloadStruct)
                OsEnum.streamerTypes["UDPHandshake"]      -> parseUdpHandshake(payloadStruct)
                OsEnum.streamerTypes["Streamer"]          -> extractStreamerData(payloadStruct, header)
                else -> null
            }
        }
    }
}
