package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.messages.FrameMessages

class StreamFactory {
    companion object {
    fun createFormat(id: Int, requested_format: HashMap<String, Int>): LinkedHashMap<String, Any> {
        return FrameMessages.buildStreamRequest(id, requested_format)
    }

    fun createFullStream(flag1: Boolean = false, flag2: Boolean = false, flag3: Boolean = false, flag4: Boolean = false, flag5: Boolean = false, flag6: Boolean = false, timestampId: Int = 0, timestamp: Long = 0, sequence: Int = 0, count: Int = 0, mode: Int = 0): LinkedHashMap<String, Any?> {
        return FrameMessages.buildFrameReport(flag1, flag2, flag3, flag4, flag5, flag6, timestampId, timestamp, sequence, count, mode)
    }
} }
