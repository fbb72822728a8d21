/*
 * Finds devices on the local network through the Connect SDK DiscoveryManager, using SSDP with
 * DLNA and DIAL services, and with webOS and Roku when the constructor flags turn them on. A start
 * from TimedSearch clears the names already seen, initialises the manager, registers this class as
 * its listener, registers the enabled services and starts scanning. A stop halts scanning and
 * detaches the listener. Each device that is added or updated reaches the callback once per
 * search, keyed by friendly name, as a Device holding its name and IP.
 */
package com.fenmeren.xboxStream.discovery

import android.content.Context
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.DIALService
import com.connectsdk.service.DLNAService
import com.connectsdk.service.RokuService
import com.connectsdk.service.WebOSTVService
import com.connectsdk.service.command.ServiceCommandError
import com.fenmeren.xboxStream.device.Device

class DeviceDiscovery(
    private val dlnaEnabled: Boolean = true,
    private val webOsEnabled: Boolean = false,
    private val rokuEnabled: Boolean = false
) : TimedSearch(), DiscoveryManagerListener {


    /**
     * A search ends after 7000 ms unless it is stopped earlier, through TimedSearch's timeout.
     */
    override val timeoutMillis = 7000L

    /**
     * These are the friendly names already reported in this search; clearing them at each start
     * lets a device seen before be reported again.
     */
    private val discoveredNames = ArrayList<String>()

    private fun initManager(context: Context) {
        DiscoveryManager.init(context)

        DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.ON
        DiscoveryManager.getInstance().addListener(this)
        registerServices()
    }


    private fun addDevice(device: ConnectableDevice?) {
        // Duplicates are matched by friendly name alone, so two devices that share a name yield a
        // single Device.
        if (!discoveredNames.contains(device?.friendlyName)) {
            discoveredNames.add(device!!.friendlyName)
            val name = device.friendlyName
            val ip = device.ipAddress
            callback.onDeviceFound(
                Device(
                    name,
                    ip
                )
            )
        }
    }

    private fun registerDlnaDial() {
        DiscoveryManager.getInstance().registerDeviceService(
            DLNAService::class.java,
            SSDPDiscoveryProvider::class.java
        )

        DiscoveryManager.getInstance().registerDeviceService(
            DIALService::class.java,
            SSDPDiscoveryProvider::class.java
        )
    }

    private fun registerWebOs() {
        DiscoveryManager.getInstance().registerDeviceService(
            WebOSTVService::class.java,
            SSDPDiscoveryProvider::class.java
        )
    }

    private fun registerRoku() {
        DiscoveryManager.getInstance().registerDeviceService(
            RokuService::class.java,
            SSDPDiscoveryProvider::class.java
        )
    }

    /**
     * The three flags are checked independently, so any mix of them can be registered, including
     * none.
     */
    private fun registerServices() {
        if (dlnaEnabled) registerDlnaDial()
        if (webOsEnabled) registerWebOs()
        if (rokuEnabled) registerRoku()
    }

    override fun onStart(context: Context) {
        discoveredNames.clear()
        initManager(context)
        DiscoveryManager.getInstance()?.start()
    }

    override fun onStop() {
        DiscoveryManager.getInstance()?.stop()
        // Added again by the next start.
        DiscoveryManager.getInstance()?.removeListener(this)
        println("search stopped")
    }

    override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
        addDevice(device)
    }

    /**
     * Updates pass through the same name check, so they only report a device that the add did not
     * already report.
     */
    override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {
        addDevice(device)
    }

    /**
     * Removals are ignored, so a Device that was already reported stays with the callback.
     */
    override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
    }

    /**
     * Failures are only printed; the search keeps running until its timeout or a stop.
     */
    override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
        val msg = error?.localizedMessage
        println(msg)
    }
}
