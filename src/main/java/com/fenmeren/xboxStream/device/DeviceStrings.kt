package com.fenmeren.xboxStream.device

/**
 * Centralized custom strings for Devices.
 *
 */
object DeviceStrings {

    /**
     * Custom getters, so each read evaluates the literal again.
     */
    val placeholderName get() = "Click to add device manually"
    val placeholderIp get() = ""
}
