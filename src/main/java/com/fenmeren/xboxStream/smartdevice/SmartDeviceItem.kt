/*
 * Pairs a selected device with the controller used to drive it.
 */
package com.fenmeren.xboxStream.smartdevice

import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.device.Device

data class SmartDeviceItem(
    val adapter: DeviceController,
    val device: Device
)
