/*
 * Drives device discovery and connection for a search screen, reporting each step to a SearchView.
 * initSearchLists must run first: it fills the lateinit search and cast adapter lists from
 * App.searchResults, wires them to this presenter as listener and totals their timeouts. Search
 * adapters run one at a time by searchIndex, and each found device passes through the cast
 * adapters' resolveDevice before the view sees it. Connecting walks the cast adapters by
 * castIndex, moving on at each failure, while state, one of the companion constants, decides how
 * ticks, messages and stops are handled.
 */
package com.fenmeren.xboxStream.search

import android.content.Context
import android.os.Handler
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.discovery.DirectAddress
import com.fenmeren.xboxStream.discovery.DiscoveryListener
import com.fenmeren.xboxStream.discovery.ManualSearchCallback
import com.fenmeren.xboxStream.discovery.ManualSearchDialog
import com.fenmeren.xboxStream.discovery.TimedSearch
import com.fenmeren.xboxStream.discovery.ip.ManualIpDiscovery
import com.fenmeren.xboxStream.ui.ConnectionListener
import com.fenmeren.xboxStream.ui.StreamListener
import com.fenmeren.xboxStream.device.Device
import com.fenmeren.xboxStream.device.ManualDevice
import com.fenmeren.xboxStream.search.wiring.AdapterWiring
import com.fenmeren.xboxStream.search.wiring.SearchConnector
import com.fenmeren.xboxStream.smartdevice.SmartDeviceStore
import com.fenmeren.xboxStream.storage.LastUsedDevicePropsObj
import com.fenmeren.xboxStream.storage.PreferencesReader
import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle

class SearchPresenter(private val view: SearchView) : ConnectionListener, StreamListener, DiscoveryListener, ManualSearchCallback {
    private var device: Device? = null

    /**
     * Both lists are filled by loadAdapterLists, so any method touching them before
     * initSearchLists throws UninitializedPropertyAccessException.
     */
    lateinit var searchAdaptersList: ArrayList<TimedSearch>
    lateinit var castAdaptersList: ArrayList<DeviceController>

    private var lastDeviceProps: LastUsedDevicePropsObj? = null
    /**
     * Cast adapter picked by restoreLastDevice; checkLastDevice connects only when it is set.
     */
    private var connectingAdapter: DeviceController? = null

    private var searchIndex = 0
    /**
     * Any value at or past the list size means every cast adapter has been used (see
     * isLastCastAdapter).
     */
    private var castIndex = 0
    private var state = STOPPED
    private var searchDuration = 0L
    /**
     * Shown in the address-fix message, then incremented; resetSearch sets it back to 1.
     */
    private var retryCount = 1
    /**
     * State each search adapter start puts the presenter in: SEARCHING for a plain search,
     * USER_SEARCHING when looking for the last used device.
     */
    private var searchStartState = STOPPED
    /**
     * Set by stopSearchNow so onSearchStopped ends the run instead of starting the next search
     * adapter.
     */
    private var searchFinished = false

    /**
     * Separate handlers, so cancelling the connect timeout never removes the scheduled search
     * stop, and the reverse.
     */
    private val timeoutHandler = Handler()
    private val searchHandler = Handler()

    fun connectDevice(device: Device) {
        stopSearchNow()

        // A manual device needs an address first; it is kept for the later connect, and the dialog
        // gets the first cast adapter with this presenter as callback.
        if (device is ManualDevice) {
            this.device = device
            ManualSearchDialog.show(this, castAdaptersList[0], context!!)
        } else {
            connectTo(device)
        }
    }

    fun connect(adapter: DeviceController? = null) {
        if (castAdaptersList.size > 1) {
            showMessage("Trying to connect with engine " + (castIndex + 1))
        }

        // a given adapter is the only one to try
        if (adapter != null) {
            // Setting castIndex to the size makes isLastCastAdapter true, so a failure reports all
            // adapters failed instead of trying castAdaptersList[castIndex].
            castIndex = castAdaptersList.size
        }
        val selectedAdapter = adapter ?: castAdaptersList[castIndex]
        // Handled like any failure: onConnectionFailed moves castIndex on and tries the next
        // adapter or reports the end.
        if (device is ManualDevice && !selectedAdapter.canConnectManually()) {
            onConnectionFailed(ConnectionException(Exception("Can't connect to " + selectedAdapter.adapterName + " manually")))
            return
        }

        SmartDeviceStore.select(selectedAdapter, device!!)

        val item = SmartDeviceStore.getCurrentItem()!!
        // The timeout is armed before setDevice, so an immediate connect report can still cancel
        // it.
        scheduleTimeout(selectedAdapter.timeoutMillis)
        item.adapter.setDevice(item.device)
    }

    private fun connectTo(device: Device) {
        castIndex = 0
        this.device = device
        state = CONNECTING
        view.showStatus("Connecting...")
        connect()
    }

    override fun onStart() {
        view.onSearchEnd()
    }

    override fun onConnected(adapterName: String) {
        // Ignored after clearDevice has set device to null, so a late report leaves the view
        // unchanged.
        if (device != null) {
            App.sharedPrefs.putBool(
                "connected_at_least_once",
                true
            )

            cancelTimeout()
            view.clearUi()
            AdapterWiring.clearAdapterCallback(connectedAdapter, 0)
            view.onConnected(adapterName, device!!.name, device!!.ip)
        }
    }

    override fun onMessage(msg: String) {
        // Adapter messages reach the view only during a connection attempt.
        if (state == CONNECTING) {
            view.onMessage(msg)
        }
    }

    override fun onShowDialog(interactionsBundle: UserInteractionBundle) {
        cancelTimeout()
        view.clearUi()
        view.onInteraction(interactionsBundle)
    }

    override fun onConnectionStopped() {
        view.stopUi()
        state = STOPPED
    }

    override val context: Context? get() {
        return view.context
    }

    override fun onSearchStopped() {
        // For two adapters, the first stop gives index 1 and starts the second; the second stop
        // gives 2 and ends the search. searchFinished ends it early.
        searchIndex++

        if (searchIndex < searchAdaptersList.size && !searchFinished) {
            showMessage("Please wait. Finding more devices...")
            searchNext()
            return
        }

        cancelSearchStop()
        view.onSearchStopped()

        // A connection started during the search keeps its CONNECTING state.
        if (state != CONNECTING) {
            state = STOPPED
        }
    }

    override fun onDeviceFound(device: Device) {
        // A direct-address device restarts the current search adapter instead of being listed.
        if (DirectAddress.isDirectDevice(device)) {
            fixAddressRetry()
        } else {
            // each cast adapter may replace the device or drop it
            var resolvedDevice: Device? = device
            for (castAdapter in castAdaptersList) {
                // Once an adapter's resolveDevice gives null, later adapters are not asked and the
                // device is dropped.
                if (resolvedDevice == null) return
                resolvedDevice = castAdapter.resolveDevice(resolvedDevice)
            }
            if (resolvedDevice != null) {
                onDeviceResolved(resolvedDevice)
            }
        }
    }

    override fun onConnectionFailed(failure: ConnectionException?) {
        // castIndex moves before isLastCastAdapter is read: with two adapters the first failure
        // gives 1 and connect tries the second, the second gives 2 and the end is reported.
        castIndex++
        cancelTimeout()

        // Only a failure carrying an interactions bundle counts as manual; it turns off the error
        // display and, after the last adapter, opens the interaction dialog.
        val isManual = failure?.interactionsBundle != null
        if (isLastCastAdapter) {
            view.onConnectFailed(failure?.exception?.message, true, !isManual)
            if (isManual) {
                onShowDialog(failure!!.interactionsBundle!!)
            }
        } else {
            view.onConnectFailed(failure?.exception?.message, false, !isManual)
            connect()
        }
    }

    fun onInteractionSubmit(code: Int?, input: String?, extraCode: Int?) {
        // Code 910 treats input as a typed address: it becomes the name and, after normalizeIp,
        // the IP of a new Device, and a fresh connection starts; other codes go to the store's
        // current adapter.
        if (code == 910) {
            val normalizeIp = ManualIpDiscovery.normalizeIp(input!!)
            connectTo(Device(input, normalizeIp!!))
        } else {
            connectedAdapter?.onSubmit(code, input, extraCode)
        }
    }

    private val connectedAdapter: DeviceController?
        get() {
            return SmartDeviceStore.getCurrentItem()?.adapter
        }

    fun onSearchTick() {
        when (state) {
            // A tick during a plain search stops it; during a connection it stops every cast
            // adapter and reports all failed. Other states are ignored.
            SEARCHING -> stopSearchNow()
            CONNECTING -> {
                stopSearch()
                exhaustAdapters()
            }
        }
    }

    private fun startSearch() {
        SearchConnector.wire(searchAdaptersList, castAdaptersList, this, this, this)
    }

    private fun exhaustAdapters() {
        // Raised once more by onConnectionFailed, so the null failure reaches the all-failed
        // branch with no message and showError true.
        castIndex = castAdaptersList.size
        onConnectionFailed(null)
    }

    fun searchNext() {
        if (context != null) {
            // state is reset to searchStartState before every search adapter start.
            state = searchStartState
            searchAdaptersList[searchIndex].start(context!!)
        }
    }

    private fun restartSearch() {
        print("restarting search")

        // Only the adapter at searchIndex restarts, and the pending search stop is cancelled, so
        // the run no longer ends after searchDuration.
        if (hasMoreSearchAdapters()) {
            if (context != null) {
                searchAdaptersList[searchIndex].restart(context!!)
                cancelSearchStop()
            }
        }
    }

    private fun resetSearch(state: Int = SEARCHING) {
        retryCount = 1
        searchStartState = state
        searchFinished = false
        searchIndex = 0

        // When any cast adapter can connect manually, a ManualDevice is fed through onDeviceFound
        // before the first search adapter starts.
        if (hasManualAdapters()) {
            connectManually()
        }

        searchNext()
    }

    private fun loadAdapterLists() {
        if (App.searchResults == null) {
            // The lists come from App and are shared; this presenter holds references to them, not
            // copies made here.
            App.initSearchResults(context!!)
        }
        searchAdaptersList = App.searchResults!!.first
        castAdaptersList = App.searchResults!!.second
    }

    fun scheduleTimeout(ms: Long) {
        timeoutHandler.postDelayed({
            // Fires after ms; if the view reports no connection in progress, only the current cast
            // adapter is stopped.
            if (!view.isConnecting()) {
                stopSearch(true)
            }
        }, ms)
    }

    fun cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    fun stopSearchNow() {
        // Has effect only in the two search states.
        if (state == SEARCHING || state == USER_SEARCHING) {
            searchFinished = true

            if (hasMoreSearchAdapters()) {
                searchAdaptersList[searchIndex].stopSearch()
            }
        }
    }

    fun stopSearch(force: Boolean = false) {
        // force stops only the adapter at castIndex, skipped once all are used; otherwise every
        // cast adapter is stopped. Both end in CONNECTION_STOPPED.
        if (state == CONNECTING) {
            cancelTimeout()
            if (force) {
                if (!isLastCastAdapter) {
                    castAdaptersList[castIndex].stopConnectionAttempt()
                }
            } else {
                for (adapter in castAdaptersList) {
                    adapter.stopConnectionAttempt()
                }
            }
            state = CONNECTION_STOPPED
        }
    }

    private fun sumSearchDuration() {
        for (t in searchAdaptersList) {
            // Totals accumulate, so adapters of 5000 and 8000 give 13000, used as milliseconds by
            // scheduleSearchStop; a second initSearchLists call would double it.
            searchDuration += t.timeoutMillis
        }
    }

    private val isLastCastAdapter: Boolean get() {
        // Greater-or-equal because castIndex can pass the size: connect with a given adapter sets
        // it to size and a failure adds one.
        return castIndex >= castAdaptersList.size
    }

    private fun fixAddressRetry() {
        restartSearch()
        showMessage(
            "Device found! but it's address isn't good. " +
                    "Fixing address... (try number $retryCount)"
        )
        retryCount++
    }

    fun scheduleSearchStop() {
        // Uses the total from sumSearchDuration, which is 0 before initSearchLists runs.
        searchHandler.postDelayed({ stopSearchNow() }, searchDuration)
    }

    fun cancelSearchStop() {
        searchHandler.removeCallbacksAndMessages(null)
    }

    fun checkStartup(context: Context) {
        // Runs only when the stored startup count is exactly 1.
        if (App.sharedPrefs.getInt("app_startup_count") == 1) {
            CastAdapterConnector().start(context, castAdaptersList)
        }
    }

    fun startSearchNow() {
        scheduleSearchStop()
        resetSearch()
    }

    private fun connectManually() {
        onDeviceFound(ManualDevice())
    }

    private fun checkLastDevice(device: Device) {
        // Connects only when the found name equals the saved one and an adapter was picked; the
        // search stops and only that adapter is tried.
        if (lastDeviceProps?.deviceName != null) {
            if (lastDeviceProps?.deviceName == device.name) {
                if (connectingAdapter != null) {
                    this.device = device
                    stopSearchNow()
                    connect(connectingAdapter)
                }
            }
        }
    }

    fun initSearchLists() {
        loadAdapterLists()
        startSearch()
        sumSearchDuration()
    }

    private fun hasMoreSearchAdapters(): Boolean {
        return searchIndex < searchAdaptersList.size
    }

    private fun hasManualAdapters(): Boolean {
        return !castAdaptersList.filter { it.canConnectManually() }.isEmpty()
    }

    fun onDeviceResolved(device: Device) {
        view.onDeviceFound(device)
        // Every resolved device is listed; only a USER_SEARCHING run compares it with the last
        // used device.
        if (state == USER_SEARCHING) {
            checkLastDevice(device)
        }
    }

    fun restoreLastDevice(lastDevicePropsObj: LastUsedDevicePropsObj) {
        // first throws when no adapter's adapterName equals the saved one.
        connectingAdapter = castAdaptersList.first { adapter -> adapter.adapterName == lastDevicePropsObj.adapterName }
        lastDeviceProps = lastDevicePropsObj

        // Without mustLookForIt the saved name and IP, both required non-null, are used directly;
        // otherwise a USER_SEARCHING search waits for a device with the saved name.
        if (!lastDevicePropsObj.mustLookForIt) {
            device = Device(lastDevicePropsObj.deviceName!!, lastDevicePropsObj.deviceIp!!)
            state = CONNECTING
            connect(connectingAdapter!!)
        } else {
            resetSearch(USER_SEARCHING)
        }
    }

    fun clearDevice() {
        device = null
    }

    fun disconnect() {
        // Manual devices are skipped; others call onDismiss on the store's current adapter, if
        // any.
        if (device is ManualDevice) return
        connectedAdapter?.onDismiss()
    }

    fun pauseAdapter() {
        connectedAdapter?.onShow()
    }

    fun showMessage(msg: String) {
        view.showMessage(msg)
    }

    companion object {
        private const val STOPPED = 3
        private const val SEARCHING = 1
        private const val CONNECTING = 0
        private const val USER_SEARCHING = 2
        private const val CONNECTION_STOPPED = 4
    }
}
