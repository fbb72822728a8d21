// Stand-in for the device discovery library's found device (not served here): the name from its
// description and the address it answered from.
package com.connectsdk.device

class ConnectableDevice(val friendlyName: String, val ipAddress: String)
