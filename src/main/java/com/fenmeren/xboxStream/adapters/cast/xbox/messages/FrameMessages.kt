/*
 * Builds ordered field templates for the video-frame channel: stream requests, frame reports,
 * frame headers, format descriptions and the init message. buildFormat is the shared piece:
 * buildStreamRequest fills it from a caller's map, and buildInitMessage uses an argument-free copy
 * as the element template of its formats list. All builders are static, hold no state and create
 * new field objects on each call.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.messages

import com.fenmeren.xboxStream.adapters.cast.xbox.h.frames.VideoFrame
import com.fenmeren.xboxStream.adapters.cast.xbox.session.BytesType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.ListType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.LongRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.NanoType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.OsEnum
import com.fenmeren.xboxStream.adapters.cast.xbox.session.RawPayload
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField

class FrameMessages {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun buildStreamRequest(
            initialFrameId: Int? = null,
            requestedFormat: HashMap<String, Int>? = null
        ): LinkedHashMap<String, Any> {
            // Reads the fps, width, height and codec entries from requestedFormat. A null map or a
            // missing key gives null for that argument, so {fps=30, width=1280} becomes
            // buildFormat(30, 1280, null, null).
            return linkedMapOf(
                "initial_frame_id" to UnsignedIntRefField(initialFrameId),
                "requested_format" to buildFormat(requestedFormat?.get("fps"), requestedFormat?.get("width"), requestedFormat?.get("height"), requestedFormat?.get("codec"))
            )
        }

        @JvmStatic
        @JvmOverloads
        fun buildFrameReport(
            flag1: Boolean = false,
            flag2: Boolean = false,
            flag3: Boolean = false,
            includeQueueDepth: Boolean = false,
            includeLostFrames: Boolean = false,
            includeLastDisplayedFrame: Boolean = false,
            frameId: Int? = null,
            timestamp: Long? = null,
            queueDepth: Int? = null,
            firstFrame: Int? = null,
            lastFrame: Int? = null
        ): LinkedHashMap<String, Any?> {
            // The flags payload is only sent when none of the optional report sections are included
            val flagsPayload = if (flag1 == true && flag2 == true && flag3 == false && (includeQueueDepth != true) && (includeLostFrames != true) && (includeLastDisplayedFrame != true)) {
                // This payload is chosen only when flag1 and flag2 are true, flag3 is false and
                // all three include switches are off. So flag1=true and flag2=true with
                // includeLostFrames=true still leaves flags null.
                RawPayload(4, byteArrayOf(0x30, 0, 0, 0))
            } else {
                null
            }
            // Each optional section below follows the same pattern: its key is always inserted,
            // holding either the built fields or null. The returned map therefore always has
            // exactly four keys in the same order.
            val lastDisplayedFrame = if (includeLastDisplayedFrame == true) {
                linkedMapOf(
                    "frame_id" to UnsignedIntRefField(frameId),
                    "timestamp" to LongRefField(timestamp)
                )
            } else {
                null
            }
            val queueDepthField = if (includeQueueDepth == true) UnsignedIntRefField(queueDepth) else null
            val lostFrames = if (includeLostFrames == true) {
                linkedMapOf(
                    "first" to UnsignedIntRefField(firstFrame),
                    "last" to UnsignedIntRefField(lastFrame)
                )
            } else {
                null
            }
            return linkedMapOf(
                "flags" to flagsPayload,
                "last_displayed_frame" to lastDisplayedFrame,
                "queue_depth" to queueDepthField,
                "lost_frames" to lostFrames
            )
        }

        /**
         * The seven values go positionally into VideoFrame's constructor, so their order here must
         * match that constructor's parameter order. data is not passed as raw bytes; it is wrapped
         * in a BytesType around an UnsignedIntRefField.
         */
        @JvmStatic
        @JvmOverloads
        fun buildFrameHeader(
            flags: Int? = null,
            frameId: Int? = null,
            timestamp: Long? = null,
            totalSize: Int? = null,
            packetCount: Int? = null,
            offset: Int? = null,
            data: Int? = null
        ): VideoFrame {
            return VideoFrame(
                UnsignedIntRefField(flags),
                UnsignedIntRefField(frameId),
                LongRefField(timestamp),
                UnsignedIntRefField(totalSize),
                UnsignedIntRefField(packetCount),
                UnsignedIntRefField(offset),
                BytesType(UnsignedIntRefField(data))
            )
        }

        /**
         * Returns five keys. rgb holds a five-field map when codec equals the Int stored under
         * "RGB" in OsEnum.videoCodecs, and null otherwise. Because == compares nullable Ints, a
         * null codec matches only when that lookup is also null.
         */
        @JvmStatic
        @JvmOverloads
        fun buildFormat(
            fps: Int? = null,
            width: Int? = null,
            height: Int? = null,
            codec: Int? = null
        ): LinkedHashMap<String, Any?> {
            // RGB layout fields are only present for the RGB codec
            val rgbMasks = if (codec == (OsEnum.videoCodecs["RGB"] as Int?)) {
                // Unlike fps, width, height and codec, which receive the caller's values, these
                // fields are created without arguments.
                linkedMapOf(
                    "bpp" to UnsignedIntRefField(),
                    "bytes" to UnsignedIntRefField(),
                    "red_mask" to LongRefField(),
                    "green_mask" to LongRefField(),
                    "blue_mask" to LongRefField()
                )
            } else {
                null
            }
            return linkedMapOf(
                "fps" to UnsignedIntRefField(fps),
                "width" to UnsignedIntRefField(width),
                "height" to UnsignedIntRefField(height),
                "codec" to UnsignedIntRefField(codec),
                "rgb" to rgbMasks
            )
        }

        /**
         * The five scalar fields take the arguments in order. formats is a ListType built from an
         * argument-free buildFormat() and an empty UnsignedIntRefField. Every value is a NanoType
         * subtype, which is why the map can be typed NanoType<*>.
         */
        @JvmStatic
        @JvmOverloads
        fun buildInitMessage(
            protocolVersion: Int? = null,
            width: Int? = null,
            height: Int? = null,
            fps: Int? = null,
            referenceTimestamp: Long? = null,
            formatCount: Int? = null
        ): LinkedHashMap<String, NanoType<*>> {
            return linkedMapOf(
                "protocol_version" to UnsignedIntRefField(protocolVersion),
                "width" to UnsignedIntRefField(width),
                "height" to UnsignedIntRefField(height),
                "fps" to UnsignedIntRefField(fps),
                "reference_timestamp" to LongRefField(referenceTimestamp),
                "formats" to ListType(buildFormat(), UnsignedIntRefField())
            )
        }
    }
}
