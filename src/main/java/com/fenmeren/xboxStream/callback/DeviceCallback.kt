package com.fenmeren.xboxStream.callback

/**
 * Handed to DeviceController.setDeviceCallback; nothing calls that yet, so it has no members.
 */
interface DeviceCallback
