/*
 * Forwards unchanged to ControllerMessages: createSetting builds touch parameters from a touch
 * limit and reference timestamp, and createLimits builds an init payload of unsigned-int fields
 * from protocol version, desktop size, touch limit and starting frame id.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.ControllerMessages

class SettingsFactory {
    companion object {
    fun createSetting(maxTouches: Int, referenceTimestamp: Long): LinkedHashMap<String, *> {
        return ControllerMessages.buildTouchParams(maxTouches, referenceTimestamp)
    }

    fun createLimits(protocolVersion: Int, desktopWidth: Int, desktopHeight: Int, maxTouches: Int, initialFrameId: Int): LinkedHashMap<String, UnsignedIntRefField> {
        return ControllerMessages.buildInitPayload(protocolVersion, desktopWidth, desktopHeight, maxTouches, initialFrameId)
    }
} }
