/*
 * Builds ordered field templates for session messages, keyed by field name. createMessage is the
 * entry point: it compares the opcode with the values in OsEnum.sessionMessageTypes, calls the
 * matching payload builder and wraps the result with the header fields prev_seq_dup, unk1, unk2
 * and opcode. The payload builders it calls pass no values in and get back templates of empty
 * typed fields; ControllerEvent is the exception, copying values taken from the caller's payload
 * map.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.messages

import com.fenmeren.xboxStream.adapters.cast.xbox.session.BytesType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.FloatType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntegerPacketField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.ListType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.LongRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.NanoType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.OsEnum
import com.fenmeren.xboxStream.adapters.cast.xbox.session.RawPayload
import com.fenmeren.xboxStream.adapters.cast.xbox.session.RemainingLengthType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField

class SessionMessages {
    companion object {
        /**
         * Each of the six arguments goes under its same-named key; createMessage calls this with
         * no arguments for ChangeVideoQuality.
         */
        fun createUnknownFields(unk3: Int? = null,unk4: Int? = null,unk5: Int? = null,unk6: Int? = null,unk7: Int? = null,unk8: Int? = null): LinkedHashMap<String, UnsignedIntRefField>{
            return linkedMapOf(
                "unk3" to UnsignedIntRefField(unk3),
                    "unk4" to UnsignedIntRefField(unk4),
                    "unk5" to UnsignedIntRefField(unk5),
                    "unk6" to UnsignedIntRefField(unk6),
                    "unk7" to UnsignedIntRefField(unk7),
                    "unk8" to UnsignedIntRefField(unk8)
            )
        }
        /**
         * Branches are tested top to bottom, so the first name whose value equals opcode wins. An
         * opcode matching no branch leaves dict null, and the result still has all four header
         * fields with a null payload value.
         */
        fun createMessage(prevSeqDup: Int? = null, unk1: Int? = null, unk2: Int? = null, opcode: Int? = null, payload: HashMap<String, Any>? = null): LinkedHashMap<String, Any?> {
            var dict: Any? = null
            when {
                opcode == OsEnum.sessionMessageTypes["SessionInit"] -> {
                    dict = this.createSessionInit()
                }
                opcode == OsEnum.sessionMessageTypes["SessionCreate"] -> {
                    dict = this.createSessionCreate()
                }
                opcode == OsEnum.sessionMessageTypes["SessionCreateResponse"] -> {
                    dict = this.createSessionCreateResponse()
                }
                opcode == OsEnum.sessionMessageTypes["SessionDestroy"] -> {
                    dict = this.createSessionDestroy()
                }
                opcode == OsEnum.sessionMessageTypes["VideoStatistics"] -> {
                    dict = this.createVideoStatistics()
                }
                opcode == OsEnum.sessionMessageTypes["RealtimeTelemetry"] -> {
                    dict = this.createTelemetry()
                }
                opcode == OsEnum.sessionMessageTypes["ChangeVideoQuality"] -> {
                    dict = this.createUnknownFields()
                }
                opcode == OsEnum.sessionMessageTypes["InitiateNetworkTest"] -> {
                    dict = this.createTestGuid()
                }
                opcode == OsEnum.sessionMessageTypes["NetworkInformation"] -> {
                    dict = this.createNetworkInformation()
                }
                opcode == OsEnum.sessionMessageTypes["NetworkTestResponse"] -> {
                    dict = this.createNetworkTestResponse()
                }
                opcode == OsEnum.sessionMessageTypes["ControllerEvent"] -> {
                    // ControllerEvent is the only branch that reads payload: it must be non-null
                    // and hold IntegerPacketField values under event and controller_num, or the !!
                    // or a cast throws. Their raw values are then wrapped in new fields by
                    // createControllerEvent.
                    val event = (payload!!["event"] as IntegerPacketField).value
                    val controllerNum = (payload["controller_num"] as IntegerPacketField).value
                    dict = this.createControllerEvent(event, controllerNum)
                }
            }
            // Header fields come first and payload last in insertion order; prev_seq_dup is an
            // unsigned ref field while unk1, unk2 and opcode use IntField.
            return linkedMapOf(
                "prev_seq_dup" to UnsignedIntRefField(prevSeqDup),
                "unk1" to IntField(unk1),
                "unk2" to IntField(unk2),
                "opcode" to IntField(opcode),
                "payload" to dict
            )
        }

        fun createControllerEvent(event: Int?, controllerNum: Int?): LinkedHashMap<String, IntegerPacketField> {
            return linkedMapOf(
                "event" to IntegerPacketField(event),
                "controller_num" to IntegerPacketField(controllerNum)
            )
        }

        /**
         * Used for InitiateNetworkTest: a single 16-byte raw guid, the same layout that
         * createSessionCreateResponse returns.
         */
        fun createTestGuid(): LinkedHashMap<String, RawPayload> {
            return linkedMapOf("guid" to RawPayload(16))
        }


        /**
         * Used for NetworkInformation: the guid comes first, followed by a long, an integer and a
         * float field, all without values.
         */
        fun createNetworkInformation(): LinkedHashMap<String, Any> {
            return linkedMapOf(
                "guid" to RawPayload(16),
                "unk4" to LongRefField(),
                "unk5" to IntegerPacketField(),
                "unk6" to FloatType()
            )
        }

        /**
         * Five float fields unk3 to unk7 follow the guid, then two long fields and a final float.
         */
        fun createNetworkTestResponse(): LinkedHashMap<String, Any> {
            return linkedMapOf(
                "guid" to RawPayload(16),
                "unk3" to FloatType(),
                "unk4" to FloatType(),
                "unk5" to FloatType(),
                "unk6" to FloatType(),
                "unk7" to FloatType(),
                "unk8" to LongRefField(),
                "unk9" to LongRefField(),
                "unk10" to FloatType()
            )
        }

        /**
         * The ListType element is a key/value map of an IntField and a LongRefField; the trailing
         * IntField is the ListType's second argument.
         */
        fun createTelemetry(): LinkedHashMap<String, ListType> {
            return linkedMapOf(
                "data" to ListType(
                    linkedMapOf(
                        "key" to IntField(),
                            "value" to LongRefField()
                    ), IntField()
                )
            )
        }

        fun createSessionCreate(): LinkedHashMap<String, Any> {
            // payload_format is passed to ListType by name and the second UnsignedIntRefField by
            // position.
            return linkedMapOf("guid" to RawPayload(16), "unk3" to ListType(payload_format = UnsignedIntRefField(), UnsignedIntRefField()))
        }

        fun createSessionCreateResponse(): LinkedHashMap<String, RawPayload> {
            return linkedMapOf("guid" to RawPayload(16))
        }

        /**
         * Holds both a FloatType and a BytesType, so the map is typed by their shared NanoType
         * supertype.
         */
        fun createSessionDestroy(): LinkedHashMap<String, NanoType<*>> {
            return linkedMapOf(
                "unk3" to FloatType(),
                "unk5" to BytesType(UnsignedIntRefField())
            )
        }

        /**
         * The whole SessionInit payload is one RemainingLengthType field under unk3.
         */
        fun createSessionInit(): LinkedHashMap<String, RemainingLengthType> {
            return linkedMapOf("unk3" to RemainingLengthType())
        }

        /**
         * Six float fields, unk3 to unk8, in order.
         */
        fun createVideoStatistics(): LinkedHashMap<String, FloatType> {
            return linkedMapOf(
                "unk3" to FloatType(),
                    "unk4" to FloatType(),
                    "unk5" to FloatType(),
                    "unk6" to FloatType(),
                    "unk7" to FloatType(),
                    "unk8" to FloatType()
            )
        }

    }
}
