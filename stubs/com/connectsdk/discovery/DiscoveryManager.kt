// Replacement for the device discovery library's manager (not served here): once a service is
// registered, start() runs an SSDP search (SSDPDiscoveryProvider) and reports each device found
// to the listeners on the main thread; stop() ends it.
package com.connectsdk.discovery

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.command.ServiceCommandError

class DiscoveryManager private constructor() {
    enum class PairingLevel { OFF, ON }

    var pairingLevel = PairingLevel.OFF

    private val listeners = LinkedHashSet<DiscoveryManagerListener>()
    private var provider: SSDPDiscoveryProvider? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addListener(listener: DiscoveryManagerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DiscoveryManagerListener) {
        listeners.remove(listener)
    }

    fun registerDeviceService(serviceClass: Class<*>, providerClass: Class<*>) {
        if (provider == null) provider = SSDPDiscoveryProvider(this)
    }

    fun start() {
        provider?.start()
    }

    fun stop() {
        provider?.stop()
    }

    internal fun reportDevice(device: ConnectableDevice) {
        mainHandler.post { listeners.toList().forEach { it.onDeviceAdded(this, device) } }
    }

    internal fun reportFailure(error: ServiceCommandError) {
        mainHandler.post { listeners.toList().forEach { it.onDiscoveryFailed(this, error) } }
    }

    companion object {
        private var instance: DiscoveryManager? = null

        @JvmStatic
        fun init(context: Context) {
            if (instance == null) instance = DiscoveryManager()
        }

        @JvmStatic
        fun getInstance() = instance!!
    }
}
