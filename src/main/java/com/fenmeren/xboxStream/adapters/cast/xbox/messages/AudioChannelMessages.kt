/*
 * Builds ordered field templates for audio channel messages, mapping each field name to a typed
 * field object in a LinkedHashMap so insertion order is kept. createAudioInit and createFormats
 * both nest a map from createRequestedFormat, which adds a pcm sub-map only when the codec matches
 * the PCM entry of OsEnum.audioCodecs. createFrameInfo wraps its values in an AudioFrame, and
 * createFlags returns one fixed four-byte flags payload.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.messages

import com.fenmeren.xboxStream.adapters.cast.xbox.h.frames.AudioFrame
import com.fenmeren.xboxStream.adapters.cast.xbox.session.BytesType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.ListType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.LongRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.NanoType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.OsEnum
import com.fenmeren.xboxStream.adapters.cast.xbox.session.RawPayload
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField

@Suppress("UNCHECKED_CAST")
class AudioChannelMessages {
    companion object {
        /**
         * Reads channels, sample_rate and codec from the optional map by key; a null map or a
         * missing key passes null through to the matching field.
         */
        fun createAudioInit(
            initialFrameId: Int? = null,
            requestedFormat: LinkedHashMap<String, Int>? = null
        ): LinkedHashMap<String, Any> {
            return linkedMapOf(
                "initial_frame_id" to UnsignedIntRefField(initialFrameId),
                "requested_format" to this.createRequestedFormat(
                    requestedFormat?.get("channels"),
                    requestedFormat?.get("sample_rate"),
                    requestedFormat?.get("codec")
                )
            )
        }

        fun createFlags(
            flagA: Boolean = false,
            flagB: Boolean = false,
            flagC: Boolean = false
        ): LinkedHashMap<String, RawPayload> {
            // Only flagB = true with flagA and flagC both false gets past this check; every other
            // combination, including the all-default call, throws, and the bytes returned never
            // depend on the flags.
            if (flagA || !flagB || flagC) {
                throw Exception("what is dis?")
            }
            return linkedMapOf("flags" to RawPayload(4, byteArrayOf(16, 0, 0, 0)))
        }

        /**
         * Each argument gets its own ref field, and data becomes the UnsignedIntRefField handed to
         * BytesType rather than byte content.
         */
        fun createFrameInfo(
            flags: Int? = null,
            frameId: Int? = null,
            timestamp: Long? = null,
            data: Int? = null
        ): AudioFrame {
            return AudioFrame(
                UnsignedIntRefField(flags),
                UnsignedIntRefField(frameId),
                LongRefField(timestamp),
                BytesType(UnsignedIntRefField(data))
            )
        }

        fun createRequestedFormat(
            channels: Int? = null,
            sampleRate: Int? = null,
            codec: Int? = null
        ): LinkedHashMap<String, Any> {
            var pcm: LinkedHashMap<String, UnsignedIntRefField>? = null
            // For PCM the extra sub-map holds bit_depth and type as empty fields; any other codec
            // yields just the three entries below.
            if (codec === OsEnum.audioCodecs["PCM"]) {
                pcm = linkedMapOf(
                    "bit_depth" to UnsignedIntRefField(), "type" to UnsignedIntRefField()
                )
            }
            val dict: LinkedHashMap<String, Any> = linkedMapOf(
                "channels" to UnsignedIntRefField(channels),
                "sample_rate" to UnsignedIntRefField(sampleRate),
                "codec" to UnsignedIntRefField(codec)
            )
            // pcm is put after codec, so it is the last entry in the ordered map.
            if (pcm != null) {
                dict["pcm"] = pcm
            }
            return dict
        }

        fun createFormats(
            protocolVersion: Int? = null,
            referenceTimestamp: Long? = null,
            formats: LinkedHashMap<String, Any>? = null
        ): LinkedHashMap<String, NanoType<*>> {
            // The formats ListType takes an all-default requested-format map as its first argument
            // and a fresh UnsignedIntRefField as its second.
            return linkedMapOf(
                "protocol_version" to UnsignedIntRefField(protocolVersion),
                "reference_timestamp" to LongRefField(referenceTimestamp),
                "formats" to ListType(
                    this.createRequestedFormat(),
                    UnsignedIntRefField()
                )
            )
        }
    }

}
