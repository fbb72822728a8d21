/*
 * Tells whether an H.264 buffer that opens with a four-byte start code begins with a picture
 * parameter set (type 8), first stepping past a leading sequence parameter set (type 7).
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.h.validation

import kotlin.experimental.and
import org.java_websocket.exceptions.InvalidDataException

object StreamHeaderValidator
{
    fun isParameterSetPacket(data: ByteArray): Boolean
    {
        if (data.size < 5) {
            return false
        }
        // The NAL type is the low five bits of the byte after the start code, e.g. 0x67 gives 7
        // and 0x68 gives 8.
        var nalType = (data[4] and 0x1F).toByte()
        var offset = 0
        if (nalType == 7.toByte()) {
            // look for the next 00 00 00 01 start code
            for (i in 4..minOf(39, data.size - 4)) {
                if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1) {
                    offset = i;
                    break
                }
            }

            // If no second start code was found, offset stays 0 and byte 4 is read again, so the
            // type remains 7 and the result is false.
            nalType = (data[offset + 4] and 0x1F).toByte()

            println("new type: " + nalType.toInt())
        }

        // A type-8 unit needs another start code 8 to 50 bytes past its own; if none is found,
        // InvalidDataException is thrown instead of returning false.
        if (nalType == 8.toByte()) {
            println("type 8!")
            var ppsSize: Int? = null
            run {
                var i: Int = offset + 8
                while (i < offset + 50 && i + 3 < data.size) {
                    if (data[i].toInt() == 0 &&
                        data[i + 1].toInt() == 0 &&
                        data[i + 2].toInt() == 0 &&
                        data[i + 3].toInt() == 1
                    ) {
                        ppsSize = i - offset
                        break
                    }
                    i++
                }
            }

            if (ppsSize == null || ppsSize < 4) {
                throw InvalidDataException(0, "Couldnt determine PPS/SPS size")
            }

            return true
        }
        return false
    }
}
