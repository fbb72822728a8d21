/*
 * A device preset with the placeholder name and IP from DeviceStrings.
 */
package com.fenmeren.xboxStream.device

class ManualDevice : Device(DeviceStrings.placeholderName, DeviceStrings.placeholderIp)
