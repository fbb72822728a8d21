/*
 * Decodes the two-byte flags header of a message, maps message type ids to names, and maps names
 * back to header bytes. parseFlags turns the flag bytes into hex text, and hexToBinary expands
 * that into binary digits. Fixed bit positions are then sliced out, and the 12 type bits are named
 * through typeName. typeBytes goes the other way for the names that have header bytes listed. No
 * method keeps state, and each table is rebuilt on every call.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.utils.toHexString

class FieldCodec {

    /**
     * An id missing from the table makes getValue throw NoSuchElementException, so parseFlags
     * fails on any unlisted type.
     */
    fun typeName(typeId: Int): String {
        return mapOf(
            0x01 to "acknowledge",
            0x02 to "Group",
            0x03 to "local_join",
            0x05 to "StopActivity",
            0x19 to "AuxilaryStream",
            0x1A to "ActiveSurfaceChange",
            0x1B to "Navigate",
            0x1C to "json",
            0x1D to "Tunnel",
            0x1E to "console_status",
            0x1F to "TitleTextConfiguration",
            0x20 to "TitleTextInput",
            0x21 to "TitleTextSelection",
            0x22 to "MirroringRequest",
            0x23 to "TitleLaunch",
            0x26 to "start_channel_request",
            0x27 to "start_channel_response",
            0x28 to "StopChannel",
            0x29 to "System",
            0x2A to "disconnectAndClear",

            0x2E to "TitleTouch",
            0x2F to "Accelerometer",
            0x30 to "Gyrometer",
            0x31 to "Inclinometer",
            0x32 to "Compass",
            0x33 to "Orientation",

            0x36 to "PairedIdentityStateChanged",
            0x37 to "Unsnap",
            0x38 to "GameDvrRecord",

            0x39 to "power_off",

            0xF00 to "MediaControllerRemoved",

            0xF01 to "media_command",
            0xF02 to "media_command_result",
            0xF03 to "media_state",

            0xF0A to "gamepad",

            0xF2B to "SystemTextConfiguration",
            0xF2C to "SystemTextInput",

            0xF2E to "SystemTouch",

            0xF34 to "SystemTextAck",
            0xF35 to "SystemTextDone"
        ).getValue(typeId)

    }

    /**
     * Each hex character, in either case, becomes four binary digits in order, so "A01C" gives
     * "1010000000011100" and empty input gives an empty string.
     */
    fun hexToBinary(bytesStr: String): String {
        val map: HashMap<Char, String> = hashMapOf(
            '0' to "0000", '1' to "0001", '2' to "0010", '3' to "0011",
            '4' to "0100", '5' to "0101", '6' to "0110", '7' to "0111",
            '8' to "1000", '9' to "1001", 'a' to "1010", 'b' to "1011",
            'c' to "1100", 'd' to "1101", 'e' to "1110", 'f' to "1111",
            'A' to "1010", 'B' to "1011", 'C' to "1100", 'D' to "1101",
            'E' to "1110", 'F' to "1111"
        )
        var bytesIn16: String = ""

        for (index in bytesStr.indices) {
            bytesIn16 += map[bytesStr[index]]

        }
        return bytesIn16
    }

    /**
     * Bits are read most significant first, and fewer than 16 binary digits make the slices throw.
     * Version is converted to decimal text, and the request flag is stored under an empty key.
     */
    fun parseFlags(flagsBytes: ByteArray): Array<Pair<String, Any>> {
        // Bits 0-1: version, bit 2: request flag, bit 3: fragment flag, bits 4-15: message type
        val binaryFlags: String = hexToBinary(flagsBytes.toHexString())
        val version = binaryFlags.slice(0..1)
        val isRequest= binaryFlags[2] == '1'
        val isFragment:Boolean = binaryFlags[3] == '1'
        val packetType = binaryFlags.slice(4..15)
        // For bytes 0xA0 0x1C the bits are 1010000000011100: version "10" gives "2", request is
        // true, fragment is false, and type bits 000000011100 give 28, named "json".
        return arrayOf(
            "version" to version.toInt(2).toString(),
            "" to isRequest,
            "is_fragment" to isFragment,
            "type" to typeName(packetType.toInt(2)),

        )
    }

    /**
     * String names with listed bytes map to a ByteArray, while Int ids map to their name, so the
     * return type depends on the argument; three names map to empty arrays, and an unlisted key
     * makes !! throw. The bytes agree with parseFlags: 0xAF, 1 is 1010111100000001, giving version
     * 2, request set and type 0xF01, "media_command".
     */
    fun typeBytes(type: Any): Any {
        return hashMapOf<Any, Any>(
            "acknowledge" to byteArrayOf(0x80.toByte(), 1),
            0x02 to "Group",
            "local_join" to byteArrayOf(),
            0x05 to "StopActivity",

            0x19 to "AuxilaryStream",
            0x1A to "ActiveSurfaceChange",
            0x1B to "Navigate",
            "json" to byteArrayOf(0xA0.toByte(), 28),
            0x1D to "Tunnel",
            "console_status" to byteArrayOf(0xA0.toByte(), 30),

            0x1F to "TitleTextConfiguration",
            0x20 to "TitleTextInput",
            0x21 to "TitleTextSelection",
            0x22 to "MirroringRequest",
            0x23 to "TitleLaunch",

            "start_channel_request" to byteArrayOf(0xA0.toByte(), 38),
            "start_channel_response" to byteArrayOf(0xA0.toByte(), 39),
            0x28 to "StopChannel",
            0x29 to "System",
            "disconnectAndClear" to byteArrayOf(0x80.toByte(), 42),

            0x2E to "TitleTouch",
            0x2F to "Accelerometer",
            0x30 to "Gyrometer",
            0x31 to "Inclinometer",
            0x32 to "Compass",
            0x33 to "Orientation",

            0x36 to "PairedIdentityStateChanged",
            0x37 to "Unsnap",
            0x38 to "GameDvrRecord",

            "power_off" to byteArrayOf(0xA0.toByte(), 57),

            0xF00 to "MediaControllerRemoved",

            "media_command" to byteArrayOf(0xAF.toByte(), 1),
            "media_command_result" to byteArrayOf(),
            "media_state" to byteArrayOf(0xAF.toByte(), 3),

            "gamepad" to byteArrayOf(),

            0xF2B to "SystemTextConfiguration",
            0xF2C to "SystemTextInput",

            0xF2E to "SystemTouch",

            0xF34 to "SystemTextAck",
            0xF35 to "SystemTextDone"
        )[type]!!
    }

}
