package com.fenmeren.xboxStream.search

import com.fenmeren.xboxStream.device.Device

/**
 * Listener for click event on a list item
 */
interface DeviceClickListener {
    /**
     * Called with the device the user picked from the list.
     */
    fun onDeviceClick(device: Device)
}
