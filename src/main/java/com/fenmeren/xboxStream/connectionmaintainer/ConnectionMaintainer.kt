/*
 * Keeps one app-wide streaming session alive across network changes and adapter disconnects. A
 * host screen registers through setHost and supplies the context, overlay and scope; until then
 * the dialog and Wi-Fi lock steps return early. resetSearch wires the current adapter to
 * ReconnectController and ConnectionWatcher and asks for its status. A reported disconnect
 * subscribes this object to NetworkReceiver: an online event starts a reconnect, and an offline or
 * limited event prompts the user to open search. A confirmed connection takes a Wi-Fi lock, which
 * stopSession and disconnect release.
 */
package com.fenmeren.xboxStream.connectionmaintainer

import android.content.Context
import android.net.wifi.WifiManager
import android.view.ViewGroup
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.search.SearchActivity
import com.fenmeren.xboxStream.search.wiring.AdapterWiring
import com.fenmeren.xboxStream.smartdevice.SmartDeviceItem
import com.fenmeren.xboxStream.smartdevice.SmartDeviceStore
import com.fenmeren.xboxStream.utils.ActivityNavigator
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.network.NetworkObserver
import com.fenmeren.xboxStream.network.NetworkReceiver
import kotlinx.coroutines.CoroutineScope

class ConnectionMaintainer private constructor() : NetworkObserver, ReconnectHost, ConnectionEvents {
    /**
     * Set by openSearch and cleared by resetSearch; this class never reads it.
     */
    var isSearchOpened: Boolean = false
        private set

    /**
     * Gets adapter status once resetSearch registers it, and reports back to this object's
     * onConnected and onDisconnected.
     */
    private val watcher = ConnectionWatcher(this)
    /**
     * Owns the retry timer and the progress dialogs; it gets context, scope and overlay back from
     * this object as its ReconnectHost.
     */
    private val reconnectController: ReconnectController = ReconnectController(this)

    private var wifiLock: WifiManager.WifiLock? = null

    private var host: MaintainerHost? = null

    /**
     * Read from SmartDeviceStore on every access, so it always follows the current item rather
     * than one captured earlier.
     */
    val connectionSession: SmartDeviceItem?
        get() {
            return SmartDeviceStore.getCurrentItem()
        }

    override fun onOnline() {
        reconnectIfNeeded()
    }

    override fun onOffline() {
        showConnectPrompt()
    }

    override fun onLimited() {
        showConnectPrompt()
    }

    /**
     * Called by ReconnectController when an attempt fails or is stopped; for a user stop the text
     * ends in ": User cancel". A null message is concatenated as the text "null". The lambda
     * passed to the dialog opens search.
     */
    override fun showFailure(message: String?) {
        val ctx = getContext() ?: return
        DialogHelper.createNeutralDialog(
            ctx,
            ctx.getString(R.string.reconnect_failure) + ": " + message,
            negativeText = "OK"
        ) { openSearch(ctx) }.show()
    }

    override fun getContext(): Context? {
        return host?.getContext()
    }

    private fun showConnectPrompt() {
        val ctx = getContext() ?: return
        DialogHelper.createNeutralDialog(
            ctx,
            ctx.getString(R.string.click_to_connect),
            negativeText = ctx.getString(R.string.ok)
        ) { openSearch(ctx) }.show()
    }

    private fun acquireWifiLock() {
        val ctx = getContext() ?: return
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        // The held lock is kept, so a repeated onConnected acquires the same one again.
        wifiLock = wifiLock ?: wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock")
        // The lock is not reference counted, so repeated acquire calls from several onConnected
        // callbacks are all undone by the single release in releaseWifiLock.
        wifiLock!!.setReferenceCounted(false)
        wifiLock!!.acquire()
    }

    /**
     * Reached through ReconnectController.onConnected or through a true status from the watcher;
     * it takes the Wi-Fi lock and lets the host keep the session alive.
     */
    override fun onConnected() {
        acquireWifiLock()
        host?.keepAlive()
        println("heartbeat says: device's still connected!")
    }

    override fun onDisconnected() {
        // Network updates are watched only while the host still reports a connection; otherwise
        // nothing is subscribed and no reconnect will start.
        if (host?.isConnected() == true) {
            NetworkReceiver.receiver.addObserver(this)
        }
    }

    /**
     * Reached from the interaction dialog's cancel through ReconnectController and
     * DialogController.
     */
    override fun cancelReconnect() {
        connectionSession?.adapter?.stopConnectionAttempt()
    }

    override fun getScope(): CoroutineScope? {
        return host?.getCoroutineScope()
    }

    override fun getOverlay(): ViewGroup? {
        return host?.getOverlay()
    }

    fun disconnectAdapter() {
        reconnectController.disconnectAdapter()
    }

    /**
     * Releases the lock before the adapter is told it entered the background; unlike disconnect,
     * the network observer stays registered.
     */
    fun stopSession() {
        releaseWifiLock()
        connectionSession?.adapter?.onEnteredBackground()
    }

    /**
     * Always false, so every timeout that ReconnectController schedules goes ahead with its retry.
     */
    override val isBusy: Boolean
        get() = false

    fun setHost(callback: MaintainerHost) {
        host = callback
    }

    /**
     * Runs on an online event. With an adapter, the controller shows the reconnecting indicator
     * and arms a timeout; without one, the user is asked to connect.
     */
    private fun reconnectIfNeeded() {
        val item = connectionSession
        if (item?.adapter != null) {
            reconnectController.resumeConnection()
        } else {
            showConnectPrompt()
        }
    }

    /**
     * Dismisses the host's indicator before going to SearchActivity; isSearchOpened stays true
     * until resetSearch clears it.
     */
    private fun openSearch(ctx: Context) {
        isSearchOpened = true
        host?.dismissIndicator()
        ActivityNavigator.navigate(ctx, SearchActivity::class.java)
    }

    private fun releaseWifiLock() {
        wifiLock?.release()
        wifiLock = null
    }

    private fun stopNetworkUpdates() {
        NetworkReceiver.receiver.removeObserver(this)
    }

    /**
     * The Wi-Fi lock is released, the adapter cancelled and a pending retry dropped before network
     * updates stop arriving.
     */
    fun disconnect() {
        stopSession()
        reconnectController.cancelPending()
        stopNetworkUpdates()
    }

    /**
     * Clears the search flag, then routes the adapter's callbacks to reconnectController and its
     * status to watcher before calling requestStatus, so the reply already has a listener. With no
     * adapter it acts as if disconnected, which subscribes to network events when the host is
     * connected.
     */
    fun resetSearch() {
        isSearchOpened = false
        val adapter = connectionSession?.adapter
        if (adapter != null) {
            AdapterWiring.setConnectionCallback(adapter, reconnectController)
            AdapterWiring.setConnectionWatcher(adapter, watcher)
            watcher.requestStatus(adapter)
        } else onDisconnected()
    }

    /**
     * Holder builds the instance when it is first initialized, and the lazy delegate hands out
     * that same object, so a setHost call affects every caller.
     */
    private object Holder {
        val INSTANCE: ConnectionMaintainer = ConnectionMaintainer()
    }

    companion object {
        val instance: ConnectionMaintainer by lazy {
            Holder.INSTANCE
        }
    }
}
