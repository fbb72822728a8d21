/*
 * ConnectionMaintainer creates one instance and registers it on the current adapter in
 * resetSearch, then calls requestStatus.
 */
package com.fenmeren.xboxStream.connectionmaintainer

import com.fenmeren.xboxStream.control.DeviceController

/**
 * Forwards connection status changes to [ConnectionEvents].
 */
class ConnectionWatcher constructor(
    private val callback: ConnectionEvents
) : ConnectionListener {

    override fun onDisconnected() {
        notifyDisconnected()
    }

    /**
     * A false status and an explicit disconnect share one path, so the maintainer cannot tell them
     * apart.
     */
    override fun onStatusChanged(connected: Boolean) {
        if (!connected) notifyDisconnected() else callback.onConnected()
    }

    fun requestStatus(adapter: DeviceController) {
        adapter.reportStatus()
    }

    fun notifyDisconnected() {
        callback.onDisconnected()
    }
}
