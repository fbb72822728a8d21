package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntegerPacketField
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.SessionMessages

class PayloadFactory {
    companion object {
    fun createPayload(channelId: Int?, type: Int, flags: Int, sequence: Int, payload: HashMap<String, Any>): LinkedHashMap<String, Any?> {
        return SessionMessages.createMessage(channelId, type, flags, sequence, payload)
    }

    fun createResponse(requestId: Int, status: Int): LinkedHashMap<String, IntegerPacketField> {
        return SessionMessages.createControllerEvent(requestId, status)
    }
} }
