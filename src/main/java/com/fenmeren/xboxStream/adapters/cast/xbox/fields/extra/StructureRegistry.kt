/*
 * Defines the wire layout of each message body as an ordered array of field names paired with
 * field codecs, looked up by message or record name. Names starting with an underscore are record
 * layouts used by ListField and MapField for repeated elements; the others are names that typeName
 * also returns. Encoders walk an array in order, so array order is byte order. The whole table,
 * field objects included, is built anew on every call, so setting values on returned fields does
 * not affect other callers.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto.ByteWriter

/**
 * All behaviour sits in the companion object Lookup and is called as StructureRegistry.fieldsFor.
 */
class StructureRegistry {
    companion object Lookup {
        /**
         * Returns the layout for status, and a name missing from the table makes !! throw
         * NullPointerException. Each field is constructed with the value given here, which stays
         * until a caller or ListField/MapField overwrites it.
         */
        fun fieldsFor(status: String): Array<Pair<String, MessageField>> {

            // These code-to-label tables serve media_state: activeMedia goes with media_type,
            // soundLevel with sound_level and playbackStatus with playback_status, each paired in
            // a SwitchField with an IntField.
            val activeMedia: HashMap<Int, String> =
                hashMapOf(
                    0 to "No Media",
                    1 to "Music",
                    2 to "Video",
                    3 to "Image",
                    4 to "Conversation",
                    5 to "Game"
                )
            val soundLevel: HashMap<Int, String> = hashMapOf(0 to "Muted", 1 to "", 2 to "Full")
            val playbackStatus: HashMap<Int, String> =
                hashMapOf(0 to "Closed", 1 to "Changing", 2 to "Stopped", 3 to "Playing", 4 to "Paused")

            // Record layouts are referenced by name. console_status's apps field uses _active_apps
            // records through MapField. Both acknowledge lists use _acknowledge_list through
            // ListField; its single field has an empty name, so each item comes back as a map
            // keyed by "". media_state's metadata uses _media_state_list name/value pairs.
            // ListField and MapField call fieldsFor again themselves, so nested layouts get their
            // own field objects.
            return hashMapOf<String, Array<Pair<String, MessageField>>>(
                "console_status" to arrayOf(
                    "live_tv_provider" to ShortField(0),
                    "major_version" to ShortField(0),
                    "minor_version" to ShortField(0),
                    "build_number" to ShortField(0),
                    "locale" to StringField(""),
                    "apps" to MapField("_active_apps")
                ),
                "_active_apps" to arrayOf(
                    "title_id" to ShortField(0),
                    "flags" to ConstantField(2),
                    "product_id" to ConstantField(16),
                    "sandbox_id" to ConstantField(16),
                    "" to StringField()
                ),
                "power_off" to arrayOf(
                    "liveid" to StringField()
                ),
                "acknowledge" to arrayOf(
                    "low_watermark" to ShortField(0),
                    "processed_list" to ListField("_acknowledge_list", ArrayList()),
                    "rejected_list" to ListField("_acknowledge_list", ArrayList())
                ),
                "_acknowledge_list" to arrayOf(
                    "" to ShortField(0)
                ),
                "start_channel_request" to arrayOf(
                    "channel_request_id" to ShortField(0),
                    "title_id" to ShortField(0),
                    "service" to ConstantField(16),
                    "activity_id" to ShortField(0)
                ),
                "start_channel_response" to arrayOf(
                    "channel_request_id" to ShortField(0),
                    "target_channel_id" to ConstantField(8),
                    "result" to ShortField(0)
                ),
                "gamepad" to arrayOf(
                    "timestamp" to ConstantField(8),
                    "buttons" to IntField(0),
                    "left_trigger" to ShortField(0),
                    "right_trigger" to ShortField(0),
                    "left_thumbstick_x" to ShortField(0),
                    "left_thumbstick_y" to ShortField(0),
                    "right_thumbstick_x" to ShortField(0),
                    "right_thumbstick_y" to ShortField(0)
                ),
                "media_state" to arrayOf(
                    "title_id" to ShortField(0),
                    "" to StringField(),
                    "asset_id" to StringField(),
                    "media_type" to SwitchField(activeMedia, IntField(0)),
                    "sound_level" to SwitchField(soundLevel, IntField(0)),
                    "enabled_commands" to ShortField(0),
                    "playback_status" to SwitchField(playbackStatus, IntField(0)),
                    "rate" to ShortField(0),
                    "position" to ConstantField(8),
                    "media_start" to ConstantField(8),
                    "media_end" to ConstantField(8),
                    "min_seek" to ConstantField(8),
                    "max_seek" to ConstantField(8),
                    "metadata" to MapField("_media_state_list", ArrayList())
                ),
                "_media_state_list" to arrayOf(
                    "name" to StringField(),
                    "value" to StringField()
                ),
                "media_command" to arrayOf(
                    "request_id" to ConstantField(8),
                    "title_id" to ShortField(0),
                    "command" to ShortField(0)
                ),
                "local_join" to arrayOf(
                    "client_type" to IntField(3),
                    "native_width" to IntField(1080),
                    "native_height" to IntField(1920),
                    "dpi_x" to IntField(96),
                    "dpi_y" to IntField(96),
                    "device_capabilities" to ConstantField(
                        8, ByteWriter.toByteArray(
                            arrayOf(
                                255,
                                255,
                                255,
                                255,
                                255,
                                255,
                                255,
                                255
                            )
                        )
                    ),
                    "client_version" to ShortField(15),
                    "os_major_version" to ShortField(6),
                    "os_minor_version" to ShortField(2),
                    "display_name" to StringField("Xbox-Smartglass-Node")
                ),
                "json" to arrayOf(
                    "json" to StringField("{}")
                ),
                "disconnectAndClear" to arrayOf(
                    "reason" to ShortField(1),
                    "error_code" to ShortField(0)
                )
            )[status]!!
        }
    }
}
