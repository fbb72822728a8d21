/*
 * Forwards unchanged to AudioChannelMessages: createRequest builds an audio init message from a
 * starting frame id and requested format, and createStreamConfig builds a map of three boolean
 * flags as raw payloads.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.session.RawPayload
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.AudioChannelMessages

class RequestFactory {
    companion object {
    fun createRequest(initialFrameId: Int, requestedFormat: LinkedHashMap<String, Int>): LinkedHashMap<String, Any> {
        return AudioChannelMessages.createAudioInit(initialFrameId, requestedFormat)
    }

    fun createStreamConfig(flag1: Boolean, flag2: Boolean, flag3: Boolean): LinkedHashMap<String, RawPayload> {
        return AudioChannelMessages.createFlags(flag1, flag2, flag3)
    }
} }
