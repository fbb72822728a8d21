/*
 * A catalogue of packet layouts: each format name maps to an ordered array of named fields with
 * their defaults. Names ending in _protected describe the encrypted payload of the format named
 * before the suffix, and PacketCodec looks them up by appending that suffix.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.packet

class PacketFormats {
    companion object {
        /**
         * Builds the whole map and new field objects on every call, so callers can mutate the
         * returned fields without affecting other codecs; an unknown name throws on the non-null
         * assertion. Array order is the order in which fields are read and written, and
         * PacketCodec's serialize replaces each protected_payload entry instead of calling its
         * write.
         */
        fun fieldsFor(status: String) = hashMapOf(
                "poweron" to arrayOf(
                        "liveid" to StringField()
                 ),
                "discovery_request" to arrayOf(
                        "flags" to ShortField(0),
                        "client_type" to IntField(3),
                        "min_version" to IntField(0),
                        "max_version" to IntField(2)
                ),
                "discovery_response" to arrayOf(
                        "flags" to ShortField(0),
                        "client_type" to IntField(0),
                        "name" to StringField(),
                        "uuid" to StringField(),
                        "last_error" to ShortField(0),
                        "certificate_length" to IntField(0),
                        "certificate" to BytesField()
                ),
                "connect_request" to arrayOf(
                        "uuid" to BytesField(16),
                        "public_key_type" to IntField(0),
                        "public_key" to BytesField(0x40),
                        "" to BytesField(16),
                        "protected_payload" to BytesField()
                ),
                "connect_request_protected" to arrayOf(
                        "userhash" to StringField(""),
                        "" to StringField(""),
                        "connect_request_num" to ShortField(0),
                        "connect_request_group_start" to ShortField(0),
                        "connect_request_group_end" to ShortField(1)
                ),
                "connect_response" to arrayOf(
                        "" to BytesField(16),
                        "protected_payload" to BytesField()
                ),
                "connect_response_protected" to arrayOf(
                        "connect_result" to IntField(1),
                        "pairing_state" to IntField(2),
                        "participant_id" to ShortField(0)
                )
        )[status]!!
    }
}
