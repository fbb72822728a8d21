/*
 * Builds outgoing packets as ordered maps of field objects keyed by field name, and reads back the
 * streamer sub-header. A full packet is a header from buildHeader plus a payload map; streamer
 * packets nest the buildStreamerFields map under the header's streamer key. The low bit of the
 * streamer version decides whether sequence numbers are present, both when building and when
 * parsing, so both sides must agree on it.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.h.packets

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.BytesType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntOptField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntegerPacketField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.OsEnum
import com.fenmeren.xboxStream.adapters.cast.xbox.session.NanoType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.RawPayload
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField

class PacketTemplates
{
    companion object Builder
    {
        // Passed as the streamer version by buildStreamerPacket; its low bit is set (3 and 1 = 1),
        // so streamer packets built here always carry both sequence numbers.
        val protocolVersion = 3

        fun buildStreamerFields(
            streamerVersion: Int?,
            sequenceId: Int?,
            prevSequenceId: Int?,
            type: Int?
        ): LinkedHashMap<String, *> {
            // Sequence fields exist only when the version's low bit is set: version 2 gives nulls
            // here, version 3 wraps sequenceId and prevSequenceId, and then a null id throws at
            // the non-null assertion.
            val seqField: UnsignedIntRefField? = if (streamerVersion != null && (streamerVersion and 1) != 0) {
                UnsignedIntRefField(sequenceId!!)
            } else null

            val prevSeqField: UnsignedIntRefField? = if (streamerVersion != null && (streamerVersion and 1) != 0) {
                UnsignedIntRefField(prevSequenceId!!)
            } else null

            // All four keys are always present, with absent sequence fields stored as null values;
            // streamerVersion and type must be non-null here.
            return linkedMapOf<String, Any?>(
                "streamer_version" to UnsignedIntRefField(streamerVersion!!),
                "sequence_num" to seqField,
                "prev_sequence_num" to prevSeqField,
                "type" to UnsignedIntRefField(type!!)
            )
        }

        fun buildConnectionPacket(
            type: Int,
            connId: Int
        ): LinkedHashMap<String, NanoType<*>> {
            return linkedMapOf(
                "type" to IntegerPacketField(type),
                "connection_id" to IntField(connId)
            )
        }

        fun buildChannelPacket(
            type: Int,
            name: Int?,
            flags: ByteArray
        ): LinkedHashMap<String, Any?> {
            // flags starts as null so the key exists for every type and the key order stays fixed.
            val packet = linkedMapOf<String, Any?>(
                "type" to UnsignedIntRefField(type),
                "name" to name?.let { IntField(it) },
                "flags" to null
            )

            // Only create, open and close messages carry flags; for any other type the flags
            // argument is ignored and the entry stays null, matching parseChannelPayload, which
            // reads flags for the same three types.
            when (type) {
                OsEnum.channelMessageTypes["ChannelCreate"],
                OsEnum.channelMessageTypes["ChannelOpen"],
                OsEnum.channelMessageTypes["ChannelClose"] -> {
                    val field = BytesType(IntRefField())
                    field.value = flags
                    packet["flags"] = field
                }
            }

            return packet
        }

        fun buildHeader(
            payloadType: Int?,
            connectionId: Int = 0,
            channelId: Int = 0,
            timestamp: Int = 0,
            streamer: Any? = null,
            marker: Boolean = false,
            sequenceNum: Int? = null
        ): LinkedHashMap<String, Any?> {
            // With marker set, the top bit is OR-ed into the payload type, e.g. 35 becomes 163;
            // parseRtpHeader recovers 35 by reading only seven bits when the marker bit is on.
            return linkedMapOf(
                "flags" to linkedMapOf(
                    "padding" to IntegerPacketField(0x80),
                    "payload_type" to IntegerPacketField(if (marker) payloadType!! or 0x80 else payloadType!!)
                ),
                "sequence_num" to UnsignedIntField(sequenceNum),
                "timestamp" to IntOptField(timestamp),
                "ssrc" to linkedMapOf<String, Any?>(
                    "connection_id" to UnsignedIntField(connectionId),
                    "channel_id" to UnsignedIntField(channelId)
                ),
                "streamer" to streamer
            )
        }

        fun buildStreamerPacket(
            sequenceId: Int,
            prevSequenceId: Int,
            type: Int,
            payload: LinkedHashMap<String, *>,
            channelId: Int
        ): LinkedHashMap<String, LinkedHashMap<String, out Any?>> {
            return linkedMapOf(
                "header" to buildHeader(
                    OsEnum.streamerTypes["Streamer"],
                    channelId = channelId,
                    streamer = buildStreamerFields(
                        protocolVersion,
                        sequenceId,
                        prevSequenceId,
                        type
                    )
                ),
                "payload" to payload
            )
        }

        fun buildUdpHandshakePacket(
            connectionId: Int,
            unk: Byte = 1
        ): LinkedHashMap<String, Any?> {
            return linkedMapOf(
                "header" to buildHeader(OsEnum.streamerTypes["UDPHandshake"], connectionId = connectionId),
                "payload" to linkedMapOf("unk" to RawPayload(1, byteArrayOf(unk)))
            )
        }

        // Reads in the order buildStreamerFields lists the fields, taking the two extra ints only
        // when the version's low bit is set.
        fun parseStreamerHeader(payload: PacketReader): LinkedHashMap<String, Int?> {
            val version = payload.readIntLE()
            var seqNum: Int? = null
            var prevNum: Int? = null
            if ((version and 1) != 0) {
                seqNum = payload.readIntLE()
                prevNum = payload.readIntLE()
            }
            val type = payload.readIntLE()
            return linkedMapOf(
                "streamer_version" to version,
                "sequence_num" to seqNum,
                "prev_sequence_num" to prevNum,
                "type" to type
            )
        }
    }
}
