// Stand-in for the device discovery library's listener (not served here); called on the main
// thread.
package com.connectsdk.discovery

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.command.ServiceCommandError

interface DiscoveryManagerListener {
    fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?)
    fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?)
    fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?)
    fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?)
}
