package com.fenmeren.xboxStream.adapters.cast.xbox.format.builder

import com.fenmeren.xboxStream.adapters.cast.xbox.session.UnsignedIntRefField
import com.fenmeren.xboxStream.adapters.cast.xbox.messages.ControllerMessages

class SettingsFactory {
    companion object {
    fun createSetting(setting: Int, value: Long): LinkedHashMap<String, *> {
        return ControllerMessages.buildTouchParams(setting, value)
    }

    fun createLimits(first: Int, second: Int, third: Int, fourth: Int, fifth: Int): LinkedHashMap<String, UnsignedIntRefField> {
        return ControllerMessages.buildInitPayload(first, second, third, fourth, fifth)
    }
} }
