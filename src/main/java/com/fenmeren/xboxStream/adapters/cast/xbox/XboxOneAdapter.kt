/*
 * Runs Xbox One connection attempts for the stream UI. setDevice starts each attempt: it resets
 * the per-attempt flags, creates a fresh job, checks XboxDeviceCache on IO, then calls
 * connection.connect. Success arrives through reportOnConnected, which sets connected and tells
 * streamListener on Main. Failure goes through onConnectionFailed, which acts once per attempt: it
 * backs off the address, reports either a stop or a failure, and cancels job. disconnect and
 * stopConnectionAttempt both tear down the connection, and setDevice must run before any of these
 * because job is lateinit.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox

import android.content.Context
import android.view.View
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.callback.DeviceCallback
import com.fenmeren.xboxStream.connectionmaintainer.ConnectionListener
import com.fenmeren.xboxStream.customcontrollermenu.ControllerProps
import com.fenmeren.xboxStream.device.Device
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.help.HelpItem
import com.fenmeren.xboxStream.logging.Logger
import com.fenmeren.xboxStream.optionsmenu.OptionItem
import com.fenmeren.xboxStream.search.ConnectionException
import com.fenmeren.xboxStream.ui.ConnectionListener as StreamEventListener
import com.fenmeren.xboxStream.ui.StreamListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Runs one Xbox One connection at a time through XboxOneConnection. Every launch uses job, which
 * setDevice replaces and a disconnect or failure cancels.
 */
class XboxOneAdapter : DeviceController, XboxAdapter,
  CoroutineScope {
  /**
   * One connection object, built with this adapter, is reused across attempts; nothing here
   * replaces it.
   */
  private var connection = XboxOneConnection(this)
  private var deviceAddress: String? = null
  /**
   * Any launch, coroutineContext read or cancelJob before the first setDevice throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var job: Job
  var streamListener: StreamListener? = null
    private set
  private var connected = false
  var statusListener: ConnectionListener? = null
    private set
  var deviceName: String? = null
    private set
  /**
   * Lets onConnectionFailed act only once per attempt; disconnect sets it so failures raised
   * during teardown are ignored.
   */
  private var failureReported: Boolean = false
  /**
   * Decides whether a reported failure reaches the listener as onConnectionStopped or
   * onConnectionFailed.
   */
  private var stopRequested: Boolean = false
  private var streamReady: Boolean = false
  /**
   * Returned as adapterName and passed to onConnected.
   */
  private var adapterId = "xboxOne"


  override fun reset() {
    // Called once the stream activity is ready
    Logger.log("xboxOne on stream activity ready")

    // startAudio runs once per attempt; setDevice clears the flag.
    if (!streamReady) {
      streamReady = true

      connection.startAudio()
    }
  }

  override val backgroundResource: Int
    get() = R.drawable.main_background


  override val controllerMenu: ControllerProps?
    get() = ControllerProps(R.layout.xbox_controls_layout, "xbox_one_draggable_views_props")

  override fun createView(context: Context): View? =
    connection.createView(context)


  /**
   * Main is only the default dispatcher; launches that name Dispatchers.IO still have job as their
   * parent, so cancelling job stops them too.
   */
  override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main

  fun setStopRequested(stopRequested: Boolean) {
    this.stopRequested = stopRequested
  }

  fun isStopRequested(): Boolean = stopRequested

  public override fun resolveDevice(device: Device): Device? {
    super.resolveDevice(device)
    return device
  }

  override fun disconnect() {
    // getAddress().toString() yields "null" when no address was set.
    XboxDeviceCache.backoffRequests(getAddress().toString(), null)

    // Set before teardown, so a failure the connection reports while stopping neither backs off
    // again nor reaches the listener.
    failureReported = true
    connection.stopSession()
    connection.disconnect()

    handleDisconnect()
  }

  override fun createControllerHelp(context: Context): HelpItem {
    val title = context.getString(R.string.help_xbox_one_external_controller_title)
    val desc = context.getString(R.string.help_xbox_one_external_controller_description)

    return HelpItem(title, desc, "UPYC_T0gLNk", R.drawable.mini_ic_controller)
  }

  override fun createConnectionHelp(context: Context): Array<HelpItem?>? {
    return arrayOf(
      HelpItem(
        context.getString(R.string.help_xbox_one_4160_connection_title),
        context.getString(R.string.help_xbox_one_4160_connection_description),
        "zqYtY5Ja6fI", R.drawable.mini_ic_connection
      ), HelpItem(
        context.getString(R.string.help_xbox_one_4162_connection_title),
        context.getString(R.string.help_xbox_one_4162_connection_description),
        "rn7a3DJEbes", R.drawable.mini_ic_connection
      )
    )
  }

  override fun onDismiss() {
    super.onDismiss()
  }

  override fun onShow() {
    super.onShow()
  }

  /**
   * Id 1 starts the stream through the listener; every other id falls back to the inherited
   * handling.
   */
  override fun onSubmit(id: Int?, tag: String?, state: Int?) {
    when (id) {
      1 -> {
        streamListener?.onStart()
      }
      else -> {
        super.onSubmit(id, tag, state)
      }
    }
  }

  override val timeoutMillis: Long
    get() = 10000

  override fun onCancel() {
    super.onCancel()
  }

  override fun getAddress(): String? =
    deviceAddress

  override fun createMenuItems(context: Context): Array<OptionItem?>? {
    return XboxOptionsProvider.getXboxOneOptions(context)
  }

  override fun notifyDisconnected() {
    super.notifyDisconnected()
  }

  override fun setConnected(connected: Boolean) {
    // This flag is what isConnected and reportStatus report; reportOnConnected sets it true.
    this.connected = connected
  }

  override fun reportStatus() {
    statusListener?.onStatusChanged(isConnectedState())
  }

  override fun setStatusListener(listener: ConnectionListener?) {
    this.statusListener = listener
  }

  override fun canConnectManually(): Boolean = true

  fun handleDisconnect() {
    Logger.log("xboxOne on disconnected")

    notifyDisconnected()
    reportDisconnected()
    // Cancelled last, after the disconnect report has been launched.
    cancelJob()
  }

  fun reportDisconnected() {
    // Report the disconnect to the status listener on the main thread; NonCancellable, as
    // handleDisconnect cancels job before Main runs this.
    launch(Dispatchers.Main + NonCancellable) {
      statusListener?.onDisconnected()
    }
  }

  override fun onEnteredBackground() {
    Logger.log("xboxOne on app entered background")
  }

  override val isConnected: Boolean get() = isConnectedState()

  private fun cancelJob() {
    job.cancel()
  }

  fun isConnectedState(): Boolean = connected

  override fun updateConnectionStatus(msg: String) {
    launch(Dispatchers.Main) {
      // context comes from streamListener, so the message is dropped when there is no listener or
      // it has no context.
      if (context != null) {
        streamListener?.onMessage(msg)
      }
    }
  }

  override fun stopConnectionAttempt() {
    Logger.log("xboxOne on stop connection attempt")

    // Set before tearing down, so a failure reported afterwards goes to onConnectionStopped, not
    // onConnectionFailed.
    setStopRequested(true)

    connection.stopSession()
    connection.disconnect()
  }

  override fun reportOnConnected() {
    // Set before the launch, so isConnected is already true while the listener is still waiting
    // for Main to tell it.
    setConnected(true)
    println("connection made! informing out")

    launch(Dispatchers.Main) {
      println("reporting connected!")
      streamListener?.onConnected(adapterName)
    }
  }

  override val title: String
    get() = "For the first connection. The Xbox MUST be turned on."

  override val name: String
    get() = deviceName!!

  override val hint: String
    get() = "AxXdi1o1bAA"

  override fun onConnectionFailed(ex: ConnectionException?) {
    Logger.log("xboxOne connect failed")

    if (!failureReported) {
      failureReported = true

      // The exception is passed along with the address, and disconnect passes null in the same
      // call.
      XboxDeviceCache.backoffRequests(getAddress().toString(), ex?.exception)

      // Runs right away on the calling thread; only the listener callbacks wait for Main.
      notifyDisconnected()

      launch(Dispatchers.Main) {
        if (isStopRequested()) {
          println("Connection fully stopped called!")

          streamListener?.onConnectionStopped()
        } else {
          println("Connection failed called!")

          streamListener?.onConnectionFailed(ex)
        }

        Logger.log("xboxOne job canceled")

        // Cancelling from inside its own coroutine lets this block finish, but further launches on
        // this job cannot run until setDevice creates a new one.
        cancelJob()
      }
    }
  }

  override fun setDeviceName(deviceName: String?) {
    this.deviceName = deviceName
  }

  override val context: Context? get() = streamListener?.context

  override fun setStreamListener(listener: StreamListener?) {
    streamListener = listener
  }

  override fun setConnectionListener(listener: StreamEventListener?) {
    //nothing
  }

  override fun setDeviceCallback(callback: DeviceCallback?) {
    //nothing
  }

  override val adapterName: String get() = adapterId

  override fun setDeviceAddress(address: String?) {
    deviceAddress = address
  }


  override fun setDevice(device: Device) {
    setStopRequested(false)

    // These flags are cleared before the new Job, so a stop or failure from the previous attempt
    // does not affect this one.
    streamReady = false
    failureReported = false
    // A fresh Job is needed because launches on a cancelled job never start.
    job = Job()

    launch(Dispatchers.IO) {
      Logger.log("xboxOne connect start")

      // When the cache refuses the IP, the attempt fails at once with a TimeoutException wrapped
      // in a ConnectionException, and connect is never called.
      if (!XboxDeviceCache.isRequestAllowed(device.ip)) {
        println("connect illegal!")

        onConnectionFailed(
          ConnectionException(TimeoutException())
        )
      } else {
        println("starting connection sequence!")

        // Both are stored before connect, which reads them through getAddress()!! and name.
        setDeviceAddress(device.ip)
        setDeviceName(device.name)

        val exception = connection.connect(
          getAddress()!!,
          name
        )

        // A non-null return from connect is treated as failure; null leaves the outcome to
        // reportOnConnected.
        if (exception != null) {
          onConnectionFailed(
            exception
          )
        }
      }
    }
  }

  /**
   * The adapter itself is the scope, so outside launches also run under job and are cancelled with
   * it.
   */
  override val scope: CoroutineScope get() = this

}
