/*
 * Forwards unchanged to FrameMessages: createFormat builds a stream request from a starting frame
 * id and requested format, and createFullStream builds a frame report.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.messages.FrameMessages

class StreamFactory {
    companion object {
    fun createFormat(initialFrameId: Int, requestedFormat: HashMap<String, Int>): LinkedHashMap<String, Any> {
        return FrameMessages.buildStreamRequest(initialFrameId, requestedFormat)
    }

    /**
     * Every argument defaults to false or zero, so callers pass by name only the values they need.
     */
    fun createFullStream(flag1: Boolean = false, flag2: Boolean = false, flag3: Boolean = false, includeQueueDepth: Boolean = false, includeLostFrames: Boolean = false, includeLastDisplayedFrame: Boolean = false, frameId: Int = 0, timestamp: Long = 0, queueDepth: Int = 0, firstFrame: Int = 0, lastFrame: Int = 0): LinkedHashMap<String, Any?> {
        return FrameMessages.buildFrameReport(flag1, flag2, flag3, includeQueueDepth, includeLostFrames, includeLastDisplayedFrame, frameId, timestamp, queueDepth, firstFrame, lastFrame)
    }
} }
