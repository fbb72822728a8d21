/*
 * Holds one video frame's flags, frame id, timestamp, total size, packet count, offset and data as
 * field objects, with equality, hashing and a text form over all seven. Because size, count and
 * offset sit beside the data chunk, two frames with the same bytes but a different offset are not
 * equal.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.h.frames

import com.fenmeren.xboxStream.adapters.cast.xbox.session.BytesType
import com.fenmeren.xboxStream.adapters.cast.xbox.session.LongRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField

class VideoFrame(
    private val flags: UnsignedIntRefField,
    private val frameId: UnsignedIntRefField,
    private val timestamp: LongRefField,
    private val totalSize: UnsignedIntRefField,
    private val packetCount: UnsignedIntRefField,
    private val offset: UnsignedIntRefField,
    private val data: BytesType,
)
{
    override fun equals(other: Any?): Boolean
    {
        return (this === other) || (
            other is VideoFrame &&
            flags == other.flags &&
            frameId == other.frameId &&
            timestamp == other.timestamp &&
            totalSize == other.totalSize &&
            packetCount == other.packetCount &&
            offset == other.offset &&
            data == other.data
        )
    }

    /**
     * Folds the seven field hashes by 31 in the order equals checks them; a field added to equals
     * must be added here too, or equal frames could hash differently.
     */
    override fun hashCode(): Int
    {
        var result = flags.hashCode()
        result = 31 * result + (frameId.hashCode())
        result = 31 * result + (timestamp.hashCode())
        result = 31 * result + (totalSize.hashCode())
        result = 31 * result + (packetCount.hashCode())
        result = 31 * result + (offset.hashCode())
        result = 31 * result + (data.hashCode())
        return result

    }

    override fun toString(): String
    {
        return "VideoData(" +
            "Flags=$flags, " +
            "frameId=$frameId, " +
            "timestamp=$timestamp, " +
            "totalSize=$totalSize, " +
            "packetCount=$packetCount, " +
            "offset=$offset, " +
            "data=$data)"
    }
}
