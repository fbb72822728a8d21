/*
 * Treats a Device as direct when its ip matches the fixed address exactly.
 */
package com.fenmeren.xboxStream.discovery

import com.fenmeren.xboxStream.device.Device

class DirectAddress{
    companion object{
    val directAddress = "192.168.49.1"
        fun isDirectDevice(device:Device) = device.ip == directAddress
    }
}
