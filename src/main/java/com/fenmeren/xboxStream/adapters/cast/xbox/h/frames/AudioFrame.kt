/*
 * Holds one audio frame's flags, frame id, timestamp and data as field objects and gives it value
 * semantics: two frames are equal only when all four fields compare equal, so equality rests on
 * those field types' own equals.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.h.frames

import com.fenmeren.xboxStream.adapters.cast.xbox.session.BytesType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.LongRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField

class AudioFrame (
    private val flags: UnsignedIntRefField,
    private val frameId: UnsignedIntRefField,
    private val timestamp: LongRefField,
    private val data: BytesType
)
{
    override fun equals(other: Any?): Boolean
    {
        return (this === other) || (
            other is AudioFrame &&
            flags == other.flags &&
            frameId == other.frameId &&
            timestamp == other.timestamp &&
            data == other.data
        )
    }

    /**
     * Folds the four field hashes with the usual multiply-by-31 step, in the same order equals
     * compares them, so equal frames hash alike.
     */
    override fun hashCode(): Int
    {
        var result = flags.hashCode()
        result = 31 * result + (frameId.hashCode())
        result = 31 * result + (timestamp.hashCode())
        result = 31 * result + (data.hashCode())
        return result
    }

    override fun toString(): String
    {
        return "AudioData(" +
            "Flags=$flags, " +
            "frameId=$frameId, " +
            "timestamp=$timestamp, " +
            "data=$data)"
    }
}
