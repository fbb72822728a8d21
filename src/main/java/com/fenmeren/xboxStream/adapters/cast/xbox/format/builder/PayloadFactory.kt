/*
 * Forwards unchanged to SessionMessages: createPayload builds a message map from prevSeqDup, unk1,
 * unk2, opcode and payload, and createResponse builds a controller event map of integer fields.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.session.IntegerPacketField
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.SessionMessages

class PayloadFactory {
    companion object {
    fun createPayload(prevSeqDup: Int?, unk1: Int, unk2: Int, opcode: Int, payload: HashMap<String, Any>): LinkedHashMap<String, Any?> {
        return SessionMessages.createMessage(prevSeqDup, unk1, unk2, opcode, payload)
    }

    fun createResponse(event: Int, controllerNum: Int): LinkedHashMap<String, IntegerPacketField> {
        return SessionMessages.createControllerEvent(event, controllerNum)
    }
} }
