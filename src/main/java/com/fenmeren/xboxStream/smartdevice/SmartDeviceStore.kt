/*
 * Keeps the current device selection in App.castSettings. select overwrites it with a new item,
 * and getCurrentItem reads it back.
 */
package com.fenmeren.xboxStream.smartdevice

import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.device.Device

class SmartDeviceStore {

    companion object {
        fun getCurrentItem(): SmartDeviceItem? {
            return App.castSettings
        }

        fun select(adapter: DeviceController, device: Device) {
            App.castSettings = SmartDeviceItem(adapter, device)
        }
    }
}
