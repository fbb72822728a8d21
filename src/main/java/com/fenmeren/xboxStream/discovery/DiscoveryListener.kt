/*
 * Receives each device as it is found, and a notice when a search stops.
 */
package com.fenmeren.xboxStream.discovery

import com.fenmeren.xboxStream.device.Device

interface DiscoveryListener {
    fun onDeviceFound(device: Device)
    fun onSearchStopped()
}
