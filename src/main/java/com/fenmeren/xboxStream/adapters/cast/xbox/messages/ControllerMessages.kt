/*
 * Builds new, ordered field-template maps for controller-channel messages: touch parameters, a
 * full gamepad state, a frame acknowledgement and an init payload. Each builder is a stateless
 * static function. It wraps its arguments, or fixed zero defaults, in field objects keyed by name.
 * Because linkedMapOf keeps insertion order, anyone iterating a returned map sees the keys in the
 * order written here. No state is shared between calls, so each result can be filled in or mutated
 * on its own.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.messages

import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.LongField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.LongRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.RawPayload
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField

class ControllerMessages {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun buildTouchParams(maxTouches: Int? = null, referenceTimestamp: Long? = null): LinkedHashMap<String, *> {
            return linkedMapOf(
                "max_touches" to UnsignedIntRefField(maxTouches),
                "reference_timestamp" to LongField(referenceTimestamp)
            )
        }

        /**
         * Returns 38 entries in a fixed order: three UnsignedIntRefField or LongRefField header
         * fields, eighteen one-byte button and trigger payloads, four IntField thumbstick axes
         * starting at 0, then thirteen more one-byte payloads. Every payload gets its own new
         * byteArrayOf(0), so writing a byte in one returned map never changes another map or
         * another key.
         */
        @JvmStatic
        fun buildGamepadState(): LinkedHashMap<String, Any> {
            return linkedMapOf(
                "frame_id" to UnsignedIntRefField(),
                "timestamp" to LongRefField(),
                "created_ts" to LongRefField(),
                "dpad_up" to RawPayload(1, byteArrayOf(0)),
                "dpad_down" to RawPayload(1, byteArrayOf(0)),
                "dpad_left" to RawPayload(1, byteArrayOf(0)),
                "dpad_right" to RawPayload(1, byteArrayOf(0)),
                "start" to RawPayload(1, byteArrayOf(0)),
                "back" to RawPayload(1, byteArrayOf(0)),
                "left_thumbstick" to RawPayload(1, byteArrayOf(0)),
                "right_thumbstick" to RawPayload(1, byteArrayOf(0)),
                "left_shoulder" to RawPayload(1, byteArrayOf(0)),
                "right_shoulder" to RawPayload(1, byteArrayOf(0)),
                "guide" to RawPayload(1, byteArrayOf(0)),
                "unknown" to RawPayload(1, byteArrayOf(0)),
                "a" to RawPayload(1, byteArrayOf(0)),
                "b" to RawPayload(1, byteArrayOf(0)),
                "x" to RawPayload(1, byteArrayOf(0)),
                "y" to RawPayload(1, byteArrayOf(0)),
                "left_trigger" to RawPayload(1, byteArrayOf(0)),
                "right_trigger" to RawPayload(1, byteArrayOf(0)),
                "left_thumb_x" to IntField(0),
                "left_thumb_y" to IntField(0),
                "right_thumb_x" to IntField(0),
                "right_thumb_y" to IntField(0),
                "rumble_trigger_l" to RawPayload(1, byteArrayOf(0)),
                "rumble_trigger_r" to RawPayload(1, byteArrayOf(0)),
                "rumble_handle_l" to RawPayload(1, byteArrayOf(0)),
                "rumble_handle_r" to RawPayload(1, byteArrayOf(0)),
                "byte_6" to RawPayload(1, byteArrayOf(0)),
                "byte_7" to RawPayload(1, byteArrayOf(0)),
                "rumble_trigger_l2" to RawPayload(1, byteArrayOf(0)),
                "rumble_trigger_r2" to RawPayload(1, byteArrayOf(0)),
                "rumble_handle_l2" to RawPayload(1, byteArrayOf(0)),
                "rumble_handle_r2" to RawPayload(1, byteArrayOf(0)),
                "byte_12" to RawPayload(1, byteArrayOf(0)),
                "byte_13" to RawPayload(1, byteArrayOf(0)),
                "byte_14" to RawPayload(1, byteArrayOf(0))
            )
        }

        /**
         * Wraps the single acknowledged frame number; when called with no argument, the field
         * receives null.
         */
        @JvmStatic
        @JvmOverloads
        fun buildAckedFrame(ackedFrame: Int? = null): LinkedHashMap<String, UnsignedIntRefField> {
            return linkedMapOf("acked_frame" to UnsignedIntRefField(ackedFrame))
        }

        /**
         * Keeps the five keys in parameter order. The max_touches and initial_frame_id keys use
         * the same names as in buildTouchParams and FrameMessages.buildStreamRequest.
         */
        @JvmStatic
        @JvmOverloads
        fun buildInitPayload(
            protocolVersion: Int? = null,
            desktopWidth: Int? = null,
            desktopHeight: Int? = null,
            maxTouches: Int? = null,
            initialFrameId: Int? = null
        ): LinkedHashMap<String, UnsignedIntRefField> {
            return linkedMapOf(
                "protocol_version" to UnsignedIntRefField(protocolVersion),
                "desktop_width" to UnsignedIntRefField(desktopWidth),
                "desktop_height" to UnsignedIntRefField(desktopHeight),
                "max_touches" to UnsignedIntRefField(maxTouches),
                "initial_frame_id" to UnsignedIntRefField(initialFrameId)
            )
        }
    }
}
