package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.session.RawPayload
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.AudioChannelMessages

class RequestFactory {
    companion object {
    fun createRequest(id: Int, requested_format: LinkedHashMap<String, Int>): LinkedHashMap<String, Any> {
        return AudioChannelMessages.createAudioInit(id, requested_format)
    }

    fun createStreamConfig(flag1: Boolean, flag2: Boolean, flag3: Boolean): LinkedHashMap<String, RawPayload> {
        return AudioChannelMessages.createFlags(flag1, flag2, flag3)
    }
} }
