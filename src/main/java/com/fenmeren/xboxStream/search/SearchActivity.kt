package com.fenmeren.xboxStream.search

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.cast.CastStreamActivity
import com.fenmeren.xboxStream.logging.Logger
import com.fenmeren.xboxStream.device.Device
import com.fenmeren.xboxStream.storage.LastUsedDevicePropsObj
import com.fenmeren.xboxStream.storage.LastUsedDeviceStore
import com.fenmeren.xboxStream.userinteraction.InteractionCallback
import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle
import com.fenmeren.xboxStream.utils.ActivityNavigator
import com.fenmeren.xboxStream.utils.AdapterRegistry
import com.fenmeren.xboxStream.utils.DeviceUtils
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.dialog.DialogManager
import com.fenmeren.xboxStream.network.NetworkObserver
import com.fenmeren.xboxStream.network.NetworkReceiver
import com.fenmeren.xboxStream.utils.network.NetworkStatus
import com.fenmeren.xboxStream.utils.setStatusBarColorRes
import com.fenmeren.xboxStream.utils.transparentNavigation
import com.fenmeren.xboxStream.utils.views.textviews.NunitosansTextView
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

/**
 * Activity to handle search for device
 */
class SearchActivity : AppCompatActivity(), DeviceClickListener, SearchView, SearchUiHost,
    InteractionCallback, NetworkObserver,
    CoroutineScope {
    companion object {
        /**
         * Kept in the companion object, so the flag is shared by every instance for the life of
         * the process: a recreated activity does not count as a first resume again.
         */
        private val firstResume = AtomicBoolean(true)
    }

    /**
     * List which lists the device
     */
    private lateinit var devicesList: RecyclerView
    /**
     * Adapter of the list which lists the device
     */
    private lateinit var listAdapter: DeviceListAdapter
    /**
     * Presenter which is responsible for the search logic
     */
    private val searchPresenter = SearchPresenter(this)
    /**
     * Presenter which is responsible for the UI of the activity
     */
    private val statusPresenter = SearchUiManager(this)
    /**
     * Coroutine job
     */
    private var job: CompletableJob = Job()
    /**
     * Overrides coroutine scope, returns the activity itself as the scope
     */
    override val coroutineScope: CoroutineScope
        get() = this

    /**
     * Overrides the coroutine context and returns decorated context with the job of the activity and a main context
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * The current context of the activity
     */
    override val context: Context? get() {
        return this
    }

    /**
     * Getter for the current running activity
     */
    override val activity: AppCompatActivity get() {
        return this
    }

    /**
     * Cached views to prevent findViewById which is expensive
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Called from onCreate, sets up the adapter
     */
    private fun setupListView() {
        // The adapter is created here, in onCreate, before any callback that uses listAdapter can
        // run.
        listAdapter = DeviceListAdapter(this)
        devicesList = findViewById<RecyclerView>(R.id.devices_lv).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SearchActivity)
            adapter = listAdapter
        }
    }

    /**
     * Cleanup the activity, resets the properties and stop searching
     *
     * This function can be called in different scenarios so it is idempotent with respect to its state
     */
    private fun cleanup() {
        // This runs from both onConnected and onStop. The flag makes the second call a no-op, and
        // onResume resets it so the next stop cleans up again.
        if (!cleanedUp) {
            cleanedUp = true
            searchPresenter.stopSearchNow()
            DialogManager.getInstance().dismissAll()
            listAdapter.clearDevices()
            // Cancelling the job cancels every coroutine launched in this scope, because
            // coroutineContext includes the job. A new job serves the launches that follow.
            job.cancel()
            job = Job()
        }
    }

    private var cleanedUp = false


    /**
     * When on wifi, connects again to the last used device if one was saved
     */
    private fun reconnectToOldDevice() {
        // Reconnection is attempted only on wifi. Other connection types keep the normal search.
        if (NetworkStatus.getConnectionType(this) == ConnectivityManager.TYPE_WIFI) {
            val props = LastUsedDeviceStore.getLastUsed()
            // All three saved fields must be present. If any one is null, nothing is restored.
            // This check is what makes the !! below non-null.
            if (props.deviceName != null && props.adapterName != null && props.deviceIp != null) {
                Logger.log("connecting to old device")
                statusPresenter.startSearchWithLastDevice(props.deviceName!!)
                searchPresenter.restoreLastDevice(props)
            }
        }
    }

    override fun onMessage(msg: String) {
        statusPresenter.setDialogMessage(msg)
    }

    override fun showStatus(msg: String) {
        statusPresenter.showLoadingDialog(msg)
    }

    /**
     * [DeviceClickListener] callback
     * Called when clicking a device, connects to it
     */
    override fun onDeviceClick(device: Device) {
        Logger.log("on item click")
        print("connecting to: ${device.name}")
        searchPresenter.connectDevice(device)
    }

    fun registerListeners() {
        NetworkReceiver.receiver.addObserver(this)
        NetworkReceiver.receiver.register(this)
    }

    /**
     * Called when a device is found, adds the device to the list if it is not there yet
     * and updates the status
     */
    override fun onDeviceFound(device: Device) {
        // A device that is already listed is ignored, so the status is updated only for new
        // devices.
        if (!listAdapter.containsDevice(device)) {
            listAdapter.addDevice(device)
            statusPresenter.onDeviceChanged(device)
        }
    }


    fun unregisterListeners() {
        NetworkReceiver.receiver.removeObserver(this)
        NetworkReceiver.receiver.unregister(this)
    }

    override fun onOnline() {
        statusPresenter.onWifiConnected(getString(R.string.wifi_connected))
    }

    /**
     * The cast throws if the view is missing or of another type.
     */
    override val listContainer: ViewGroup
        get() = findViewCached(ViewIds.papa_view) as ConstraintLayout

    override fun onConnected(adapterName: String, friendlyName: String, deviceIp: String) {
        // The device is saved before cleanup() clears the list and cancels the job.
        LastUsedDeviceStore.saveLastUsed(
            LastUsedDevicePropsObj(
                adapterName,
                friendlyName,
                deviceIp,
                AdapterRegistry.requiresLookup(adapterName)
            )
        )
        // Dialogs are released before cleanup() calls dismissAll on the shared DialogManager.
        statusPresenter.releaseDialogs()
        println("cleaning")
        cleanup()
        println("opening cast activity!")
        startActivity(Intent(this, CastStreamActivity::class.java))
    }


    override val searchFlipper: ViewFlipper get() {
        return findViewCached(ViewIds.search_indication_flipper) as ViewFlipper
    }

    override fun stopUi() {
        statusPresenter.closeConnectionDialog()
    }

    override fun showMessage(msg: String) {
        DialogHelper.showToast(this, msg, false)
    }

    override fun clearUi() {
        statusPresenter.hideConnectionDialog()
    }

    override fun onSubmit(id: Int?, text: String?, flags: Int?) {
        searchPresenter.onInteractionSubmit(id, text, flags)
    }

    /**
     * On going offline the list is emptied, so devices found earlier are not offered while there
     * is no network.
     */
    override fun onOffline() {
        searchPresenter.onSearchTick()
        listAdapter.clearDevices()
        statusPresenter.showNoNetwork(getString(R.string.click_to_connect))
    }

    override fun isConnecting(): Boolean = false

    override fun onDismiss() {
        searchPresenter.disconnect()
    }


    override fun onShow() {
        searchPresenter.pauseAdapter()
    }

    override val instructionText: TextView get() {
        return findViewCached(ViewIds.search_activity_description_tv) as NunitosansTextView
    }

    override fun onCancel() {
        Logger.log("on dialog cancel click")
        searchPresenter.clearDevice()
        dismissInteractionDialog()
    }

    override fun onInteraction(interactionsBundle: UserInteractionBundle) {
        statusPresenter.showInteractionDialog(interactionsBundle)
        // The adapter is paused only after the interaction dialog is shown.
        onShow()
    }

    override fun onConnectFailed(message: String?, allAdaptersFailed: Boolean, showError: Boolean) {
        // The third argument is true when no devices are listed.
        statusPresenter.onConnectionAttemptFailed(
            message,
            allAdaptersFailed,
            listAdapter.itemCount == 0,
            showError
        )
    }

    override fun onSearchEnd() {
        ActivityNavigator.openHelpListFrom(this@SearchActivity)
    }

    /**
     * Called when search is cancelled, stops the search and clears the last used device
     */
    override fun onCancelled() {
        // Stops immediately and then runs the regular stop. The saved device is cleared so the
        // next first resume does not reconnect to it.
        searchPresenter.stopSearchNow()
        searchPresenter.stopSearch()
        LastUsedDeviceStore.clearLastUsed()
    }

    override val progressContainer: TextView get() {
        return findViewCached(ViewIds.no_devices_found_tv) as NunitosansTextView
    }

    override fun onLimited() {
        statusPresenter.updateNetworkName(getString(R.string.click_to_connect))
        listAdapter.clearDevices()
    }

    /**
     * Pressing on back button, stops the search and leaves with a fade transition.
     */
    override fun onBackPressed() {
        Logger.log("clicked on back on search activity")
        searchPresenter.stopSearch()
        super.onBackPressed()
        // This must follow super.onBackPressed(), which finishes the activity, so the fade applies
        // to the exit transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * When activity created
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setupListView()
        statusPresenter.showInstructions(this)
    }

    /**
     * Unregisters the network listeners when the activity is paused
     */
    override fun onPause() {
        // Listeners are removed on pause and added again in onResume, so network callbacks only
        // arrive while the activity is in the foreground.
        unregisterListeners()
        super.onPause()
    }

    /**
     * Called when clicking the "refresh" button (Shown when no devices found).
     * Resets the list and starts the search.
     */
    fun onRefreshBtnClick(unusedView: View) {
        Logger.log("on refresh click")
        println("refresh btn clicked! start searching")
        listAdapter.clearDevices()
        statusPresenter.showSearchingState()
        searchPresenter.startSearchNow()
    }

    /**
     * Called when the activity is resumed, registers the listeners and prepares the search.
     * On the first resume only, tries to reconnect to the last used device.
     */
    override fun onResume() {
        super.onResume()
        Logger.log("search activity on resume")
        // Re-arms cleanup() for the next onStop or onConnected.
        cleanedUp = false
        registerListeners()
        searchPresenter.initSearchLists()
        statusPresenter.showStatusDialog()
        window.setStatusBarColorRes(android.R.color.black)
        window.transparentNavigation()
        searchPresenter.checkStartup(this)
        // compareAndSet lets exactly one resume in the process try the reconnect.
        if (firstResume.compareAndSet(true, false)) {
            reconnectToOldDevice()
        }
    }

    /**
     * [android.app.Activity] callback, when activity is stopped.
     */
    override fun onStop() {
        Logger.log("search activity on stop")
        cleanup()
        super.onStop()
    }

    /**
     * When pressing on wifi status TextView.
     */
    fun onWifiStatusClick(unusedView: View) {
        searchPresenter.stopSearchNow()
        DeviceUtils.openWifiSettings(this)
    }

    override val progressBar: ProgressBar get() {
        return findViewCached(ViewIds.progress_view) as ProgressBar
    }

    override val networkNameView: TextView get() {
        return findViewCached(ViewIds.wifi_tv) as NunitosansTextView
    }

    /**
     * Called when search has stopped, shows the refresh button if no devices were found
     */
    override fun onSearchStopped() {
        statusPresenter.showRefreshButton(listAdapter.itemCount == 0)
    }

    fun dismissInteractionDialog(){
        statusPresenter.dismissInteractionDialog()
    }

    /**
     * Returns the view with the given id, looking it up only once
     */
    fun findViewCached(id: Int): View? {
        // The cache is created lazily and belongs to this instance. A null lookup result is stored
        // as null, so missing views are searched for again on every call.
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
