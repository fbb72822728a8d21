/*
 * Converts stream messages between nested maps of NanoType fields and raw bytes. For outgoing
 * messages, packMessage writes the payload map through encodePayload, adds a length prefix and
 * padding where needed, then puts the encoded header in front. packFrame then adds the outer
 * 4-byte length. For incoming data, unpackTcp splits a byte stream into length-prefixed frames,
 * and unpackMessage parses each frame's header and payload. For streamer payloads, resolveMessage
 * picks a message template from the channel name and streamer type, and fillFields reads the bytes
 * into that template. The shared pending buffer carries a partial frame from one unpackTcp call to
 * the next.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto.SessionCrypto
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.StreamPacketParser
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.AudioChannelMessages
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.ControllerMessages
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.FrameMessages
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.SessionMessages
import com.fenmeren.xboxStream.utils.readUInt32LE
import com.fenmeren.xboxStream.utils.slice
import com.fenmeren.xboxStream.utils.subBytes
import com.fenmeren.xboxStream.utils.writeUInt32LE

class MessagePacker {
    companion object {
        // 4-byte little-endian length prefix
        private fun frame(prefix: ByteArray, payload: ByteArray): ByteArray {
            // The result is prefix, then the payload size as 4 little-endian bytes, then the
            // payload; for example, a 6-byte payload gets 06 00 00 00 in front of it.
            val sizeBytes = ByteArray(4)
            writeUInt32LE(sizeBytes, payload.size)
            return prefix + sizeBytes + payload
        }


        /**
         * Returns a new message template for a channel class and message type. A known type
         * returns the builder's result, a null type returns true, and an unknown type or channel
         * class throws. Audio and ChatAudio share templates, and so do Input and InputFeedback.
         */
        fun makeMessage(channelClass: String, messageType: Int?): Any {
            return when (channelClass) {
                OsEnum.channelClassNames["Video"] -> when (messageType) {
                    OsEnum.videoPayloadTypes["ServerHandshake"] -> FrameMessages.buildInitMessage()
                    OsEnum.videoPayloadTypes["ClientHandshake"] -> FrameMessages.buildStreamRequest()
                    OsEnum.videoPayloadTypes["Control"] -> FrameMessages.buildFrameReport()
                    OsEnum.videoPayloadTypes["Data"] -> FrameMessages.buildFrameHeader()
                    null -> true
                    else -> throw Exception("what is dis?")
                }
                OsEnum.channelClassNames["Audio"], OsEnum.channelClassNames["ChatAudio"] -> when (messageType) {
                    OsEnum.audioPayloadType["ServerHandshake"] -> AudioChannelMessages.createFormats()
                    OsEnum.audioPayloadType["ClientHandshake"] -> AudioChannelMessages.createAudioInit()
                    OsEnum.audioPayloadType["Control"] -> AudioChannelMessages.createFlags()
                    OsEnum.audioPayloadType["Data"] -> AudioChannelMessages.createFrameInfo()
                    null -> true
                    else -> throw Exception("what is dis?")
                }
                OsEnum.channelClassNames["Input"], OsEnum.channelClassNames["InputFeedback"] -> when (messageType) {
                    OsEnum.frameTypes["ServerHandshake"] -> ControllerMessages.buildInitPayload()
                    OsEnum.frameTypes["ClientHandshake"] -> ControllerMessages.buildTouchParams()
                    OsEnum.frameTypes["FrameAck"] -> ControllerMessages.buildAckedFrame()
                    OsEnum.frameTypes["Frame"] -> ControllerMessages.buildGamepadState()
                    null -> true
                    else -> throw Exception("what is dis?")
                }
                OsEnum.channelClassNames["Control"] -> when (messageType) {
                    // The Control channel has a single template, for message type 0.
                    0 -> SessionMessages.createMessage()
                    null -> true
                    else -> throw Exception("what is dis?")
                }
                else -> throw Exception("what is dis??")
            }
        }

        /**
         * Writes the fields into a new PacketReader in map insertion order, so that order is the
         * wire layout. A nested map is flattened one level and only its NanoType values are
         * written. Top-level values of any other type are skipped.
         */
        fun encodePayload(payload: LinkedHashMap<String, *>): PacketReader {
            val packetStructure = PacketReader()
            payload.values.forEach { field ->
                when (field) {
                    is NanoType<*> -> field.write(packetStructure)
                    is LinkedHashMap<*, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        val subPayload = field as LinkedHashMap<String, *>
                        subPayload.values.forEach { f -> (f as? NanoType<*>)?.write(packetStructure) }
                    }
                }
            }
            return packetStructure
        }

        /**
         * Reads the bytes into the template's fields in iteration order, each NanoType consuming
         * its part from the one shared reader, with nested maps read one level deep. The field
         * objects are updated in place, which is how unpackMessage ends up with a filled template.
         * The test flag only prints, at the fifth entry.
         */
        fun fillFields(payload: ByteArray, payloadParams: HashMap<String, *>, test: Boolean = false): PacketReader {
            val packetStructure = PacketReader(payload)
            payloadParams.values.forEachIndexed {idx, v->
                    if (idx == 4) {
                        if (test == true) {
                            println("in test")
                        }
                    }
                when (v) {
                    is NanoType<*> -> v.read(packetStructure)
                    is LinkedHashMap<*, *> -> v.values.forEach {  f-> (f as NanoType<*>?)?.read(packetStructure) }
                }
            }
            return packetStructure
        }

        /**
         * Finds the channel by header.ssrc.channel_id and builds the template for that channel's
         * name and header.streamer.type. It throws if the channel map is empty or the id is not in
         * it.
         */
        fun resolveMessage(msg: LinkedHashMap<String, *>, channels: HashMap<Int, BaseChannel>): Any {
            if (channels.isEmpty()) {
                throw Exception("No channels passed")
            }

            val header = msg["header"] as LinkedHashMap<*, *>
            val ssrc = header["ssrc"] as LinkedHashMap<*, *>
            val channelId = ssrc["channel_id"]
            if (channels[channelId] == null) {
                throw Exception("Unknown channel id: $channelId")
            }

            val channel = channels[channelId]!!

            val streamer = (msg["header"] as LinkedHashMap<*, *>)["streamer"] as LinkedHashMap<*, *>
            val streamerType = streamer["type"] as Int

            return makeMessage(channel.channelName, streamerType)
        }

        /**
         * The payload is encoded before the header because the header's padding flag is set only
         * once the payload length is known. The header is encoded last so that it carries that
         * flag.
         */
        fun packMessage(msg: LinkedHashMap<String, *>): ByteArray {
            @Suppress("UNCHECKED_CAST")
            var payload = encodePayload(msg["payload"] as LinkedHashMap<String, *>)

            @Suppress("UNCHECKED_CAST")
            val payloadType = ((msg["header"]!! as LinkedHashMap<*, *>)["flags"] as LinkedHashMap<*, NanoType<*>>)["payload_type"]!!

            // Streamer payloads get a 4-byte length prefix, unless their opcode is ControllerEvent
            if (payloadType.value == OsEnum.streamerTypes["Streamer"]!!
                && msg["payload"] is LinkedHashMap<*, *>
                && !((msg["payload"] as LinkedHashMap<*, *>).containsKey("opcode")
                        && ((msg["payload"] as LinkedHashMap<*, *>)["opcode"] as IntField).value == OsEnum.sessionMessageTypes["ControllerEvent"])) {

                // For example, a 10-byte payload gets the prefix 0A 00 00 00, giving 14 bytes
                // before padding.
                val plaintextLen = payload.packet.size
                val lengthBytes = ByteArray(4)
                writeUInt32LE(lengthBytes, plaintextLen)
                payload.packet = lengthBytes + payload.packetBytes
            }

            // Add padding if needed
            val paddingLen = SessionCrypto.paddingFor(payload.packet.size, 4)
            // When paddingFor reports a non-zero amount for alignment 4, the padding flag is set
            // in the header map before the header is encoded, and the packet is replaced by
            // padPayload's result.
            if (paddingLen > 0) {
                @Suppress("UNCHECKED_CAST")
                val flags = (msg["header"]!! as LinkedHashMap<*, *>)["flags"]!! as LinkedHashMap<*, NanoType<Int>>
                flags["padding"]!!.value = 160
                payload.packet = SessionCrypto.padPayload(paddingLen, payload.packet)
            }

            @Suppress("UNCHECKED_CAST")
            val header = encodePayload(msg["header"] as LinkedHashMap<String, *>)
            // The message on the wire is the header bytes followed by the payload bytes.
            return header.packetBytes + payload.packetBytes
        }

        fun packFrame(msg: LinkedHashMap<String, *>): ByteArray {
            // Adds the 4-byte length that unpackTcp reads in front of each frame.
            return frame(byteArrayOf(), packMessage(msg))
        }


        /**
         * Returns null when the parser yields no payload. For streamer payloads, the raw payload
         * bytes are replaced by the filled template from resolveMessage, so channels must be
         * non-null in that case. Other payload types keep whatever parsePayload returned.
         */
        fun unpackMessage(buff: ByteArray, channels: HashMap<Int, BaseChannel>?): LinkedHashMap<String, Any>? {
            val packetStructure = PacketReader(buff)

            val header = StreamPacketParser.parseStreamPacket(packetStructure)
            val payload = StreamPacketParser.parsePayload(packetStructure,header)

            if(payload == null) {return null}

            var retval = linkedMapOf<String, Any>("header" to header, "payload" to payload)

            if ((header["flags"] as LinkedHashMap<*, *>)["payload_type"] == OsEnum.streamerTypes["Streamer"]!!) {
                val resolved = resolveMessage(retval, channels!!)
                @Suppress("UNCHECKED_CAST")
                fillFields(payload as ByteArray, resolved as HashMap<String, *>)
                retval["payload"] = resolved
            }

            return retval
        }

        // Bytes of a frame whose rest has not arrived yet; the next read continues it. A new TCP
        // session empties it (ControlProtocol.onConnected).
        internal var pending = byteArrayOf()

        // Parse framed TCP stream
        fun unpackTcp(buf: ByteArray, channels: LinkedHashMap<Int, BaseChannel>?): Sequence<LinkedHashMap<String, Any>?> = sequence {

            // Leftover bytes from the previous call come first, and pending is then cleared so it
            // holds only what this call leaves over. Because the sequence is lazy, this happens
            // only once the caller starts iterating.
            var buffer = pending + buf
            pending = byteArrayOf()
            while(buffer.isNotEmpty()) {
                // Fewer than 4 bytes cannot hold the length, so they wait in pending.
                if (buffer.size < 4) {
                    pending = buffer
                    break
                }
                val expectedLength = readUInt32LE(buffer)
                // A negative length throws. A partial trailing frame is kept in pending until the
                // next read brings the rest.
                if (expectedLength < 0) {
                    throw Exception("Invalid frame length: $expectedLength")
                }
                // Example: a 10-byte buffer whose length field is 8 needs 12 bytes, so all 10 are
                // kept. With a length of 6, the frame spans offsets 4 to 10 and the buffer
                // empties.
                if (expectedLength > buffer.size - 4) {
                    pending = buffer
                    break
                }
                var length = 4 +expectedLength
                val frame = subBytes(buffer,4,length)
                buffer = slice(buffer,length)
                // Each frame is parsed only when the consumer asks for the next element, and a
                // null result is yielded unchanged.
                val retVal = unpackMessage(frame, channels)
                yield(retVal)

            }
        }
    }
}
