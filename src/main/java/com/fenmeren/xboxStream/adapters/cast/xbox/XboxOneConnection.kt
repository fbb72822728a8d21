/*
 * Runs one Xbox streaming connection from socket bind to live video controls, and hands the
 * collaborators one callback object that exposes its socket, session and message helpers. connect
 * resets all state, rebinds the UDP socket, may wake a cached device, then authenticates and
 * starts the maintainer in the background. The maintainer's onConnectionReady opens the nano
 * channel, the JSON interpreter's onStreamState starts the nano session, and onReadyToStream sends
 * the gamestream start request. The stopped and maintaining flags and the stored Session are
 * shared across these callbacks, and resetAndBind is the only place that clears the flags.
 * Failures go through handleError, which closes the socket and reports to the adapter.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.adapters.cast.xbox.actions.NanoChannelMessages
import com.fenmeren.xboxStream.adapters.cast.xbox.actions.XboxActionsCallback
import com.fenmeren.xboxStream.adapters.cast.xbox.actions.XboxActionsHandler
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.ResponseInterpreter
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.XboxConnectionCallback
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.XboxConnectionMaintainerCallback
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.XboxConnectionCoordinator
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.XboxConnectionMaintainer
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.XboxJsonCallback
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.XboxJsonResponseInterpreter
import com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers.XboxControlsView
import com.fenmeren.xboxStream.adapters.cast.xbox.session.InitializerCallback
import com.fenmeren.xboxStream.adapters.cast.xbox.session.NanoInitializer
import com.fenmeren.xboxStream.connection.UdpCallback
import com.fenmeren.xboxStream.connection.UdpSocket
import com.fenmeren.xboxStream.search.ConnectionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Status, context, scope and address all come from the adapter, so the adapter must be usable
 * before connect is called.
 */
class XboxOneConnection(
    private val callback: XboxAdapter
    ): XboxConnectionMaintainerCallback,
    XboxConnectionCallback,
    XboxActionsCallback,
    InitializerCallback,
    XboxJsonCallback,
    UdpCallback {

    /**
     * Set by connect after a successful authentication and passed back into authenticator.connect
     * on the next connect, because resetAndBind does not clear it.
     */
    private var xboxCredentials: Session? = null
    private var stopped = false
    private var maintaining = false
    private val xboxRequester: NanoChannelMessages = NanoChannelMessages()
    private val interpreter = ResponseInterpreter()

    private val udpSocket = UdpSocket(this)
    private val authenticator = XboxConnectionCoordinator(this)
    private val streamController = XboxConnectionMaintainer(this)
    private  val requester = XboxActionsHandler(this)
    private val jsonHandler = XboxJsonResponseInterpreter(this)
    private val nanoInitializer = NanoInitializer(this)

    override val scope get() = callback.scope

    override val channel: UdpSocket? get() {
        return udpSocket
    }

    override fun showStatus(msg: String) {
        callback.updateConnectionStatus(msg)
    }

    override val currentXbox: Session? get() {
       return xboxCredentials
    }

    override val responseInterpreter: ResponseInterpreter? get() {
        return  interpreter
    }

    /**
     * Stops the nano session first. handleError, which also closes the UDP socket, runs only when
     * the adapter is connected, and otherwise the failure is reported without closing the socket.
     */
    override fun onError(connectionException: ConnectionException) {
        println("nano connection failure")
        stopNanoSession()

        if (callback.isConnected) {
            handleError(connectionException)
        } else {
            callback.onConnectionFailed(connectionException)
        }
    }

    override fun onReady() {
        println("nano connection established")
        callback.reportOnConnected()
    }

    override val context: Context? get() {
        return callback.context
    }

    override fun createInterpreter(jsonResp: JSONObject): XboxJsonResponseInterpreter {
        return jsonHandler
    }

    /**
     * Runs the blocking wait on the IO dispatcher so the caller's thread is not held for the
     * timeout.
     */
    override suspend fun awaitTurnOn(timeout: Int): ByteArray? {
        return withContext(Dispatchers.IO) {
            authenticator.tryToGetResponseFromXbox(timeout)
        }
    }

    /**
     * stopSession sets the stopped flag first, so isStopped reports true to anything still
     * polling.
     */
    override fun onConnectionError() {
        stopSession()
        handleError(ConnectionException(Exception("Xbox error: finish log in and try again. App's not allowed to see sensitive information!")))
    }

    /**
     * True after stopSession or setStopped(true); cleared again by the next resetAndBind.
     */
    override val isStopped get() = stopped

    /**
     * Listen errors are dropped once the adapter reports itself connected.
     */
    override fun onListenError(connectionException: ConnectionException) {
        if (!callback.isConnected) {
            handleError(connectionException)
        }
    }

    override val nanoChannel: NanoChannelMessages? get() {
        return xboxRequester
    }

    /**
     * The start request is launched in its own coroutine, so this returns without waiting for it,
     * and nothing is sent while the adapter has no context.
     */
    override suspend fun onReadyToStream() {
        if (callback.context != null) {
            callback.scope.launch {
                nanoInitializer.sendGamestreamStartMessageReq(callback.context!!)
            }
        }
    }

    override fun onConnectionReady() {
        // Guards against launching a second nano channel request; the flag is cleared only by
        // resetState in resetAndBind.
        if (!maintaining) {
            maintaining = true
            callback.scope.launch (Dispatchers.IO){
                // Waits 1.5 seconds before the request, and this launch is guarded by maintaining,
                // so at most one nano channel request is made per reset.
                delay(1500)
                showStatus("Requesting stream...")
                val error = requester.openNanoChannel()
                // openNanoChannel returns null on success, and a non-null result ends the
                // connection through handleError.
                if (error != null) {
                    handleError(error)
                } else {
                    println("Nano channel request sent. Waiting for the JSON response")
                }
            }
        }
    }

    @Throws(JSONException::class)
    override suspend fun onStreamState(obj: JSONObject) {
        // Marks the current stream as stopped before starting a new nano session, and no
        // connection is made if the adapter has no address.
        stopStreaming()

        callback.getAddress()?.let { nanoInitializer.connect(obj, it) }
    }

    override fun onSessionCreated(xboxObj: Session) {
        // Every one of these !! throws if the session, its state or the adapter address is
        // missing, leaving only the earlier keys written.
        App.sharedPrefs.putString("xbox_live_id", xboxObj.liveId!!)
        App.sharedPrefs.putObject("xbox_secret", xboxObj.state.secret!!)
        App.sharedPrefs.putObject("xbox_public_key", xboxObj.state.publicKey!!)
        App.sharedPrefs.putString("xbox_last_device_name", callback.name)
        App.sharedPrefs.putString("xbox_last_device_ip", callback.getAddress()!!)

        // dayMillis is 86,400,000, so the expiry is now plus 2,160,000,000 ms, which is 25 days.
        val dayMillis = 1000 * 60 * 60 * 24L
        val certExpiry = System.currentTimeMillis() + dayMillis * 25
        App.sharedPrefs.putLong("xbox_cert_exp_date", certExpiry)
    }

    fun handleError(connectionException: ConnectionException) {
        println(connectionException.exception?.localizedMessage)

        stopUdpRunner()
        callback.onConnectionFailed(connectionException)
    }

    fun createView(context: Context): View {
        val controlsView = XboxControlsView(context)
        controlsView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        // Both !! throw unless the nano session has stream info and a data transport, so this view
        // can only be built after the session is set up.
        val streamData = nanoInitializer.getSession()?.session?.getStreamInfo()!!

        val udpClient = nanoInitializer.getSession()?.session?.dataTransport?.udpClient!!
        controlsView.start(
            streamData.connectionId,
            streamData.frameId,
            streamData.channelId,
            callback.scope,
            udpClient
        )

        return controlsView
   }

    fun startAudio() {
        nanoInitializer.getSession()?.session?.dataTransport?.udpClient?.startAudioIfEnabled()
    }

    /**
     * Clears the flags, wake state, maintainer, nano session and JSON request state, then closes
     * the socket before rebinding it so the old binding is released.
     */
    suspend fun resetAndBind(address: String)  {
        resetState()
        requester.clearAwake()
        streamController.reset()
        nanoInitializer.disconnectSession()
        jsonHandler.resetRequested()
        udpSocket.close()

        val channel = this.channel!!
        // Binds to the given address on port 5050.
        channel.bind(address, 5050)
    }

    fun setStopped(stopped: Boolean) {
        this.stopped = stopped
    }

    private fun resetState() {
        setStopped(false)
        maintaining = false
    }

    /**
     * Sets stopped before closing the socket, so pollers can see the stop before the socket goes
     * away.
     */
    fun stopSession() {
        setStopped(true)
        stopUdpRunner()
    }

    private fun stopStreaming() {
        nanoInitializer.setStreaming(false)
    }

     /**
      * Tears down the nano session and then the socket, with no wait for either.
      */
     fun disconnect() {
        // NOT-BLOCKING

        stopNanoSession()
        stopUdpRunner()
    }

     private fun stopNanoSession() {
        nanoInitializer.stopSession()
    }

     private fun stopUdpRunner() {
        udpSocket.close()
        println("udp runner killed")
    }

    //  BLOCKING
    suspend fun connect(address: String, liveId: String): ConnectionException? {
        resetAndBind(address)
        var turnOnResponse: ByteArray? = null
        val device = XboxDeviceCache.getStoredXboxCredentials(liveId, address)
        if (device != null) {
            // A cached device must answer the turn-on request, and with no cache entry
            // turnOnResponse stays null and authentication goes ahead anyway.
            turnOnResponse = requester.turnOldDeviceOn(device)
            if (turnOnResponse == null) {
                return ConnectionException(Exception("Old Xbox won't turn on. Weird problem!"))
            }
        }
        val response = authenticator.connect(xboxCredentials, turnOnResponse)
        // A failed authentication returns before the session is stored or maintenance starts.
        if (response.exception != null) {
            return response.exception
        }
        xboxCredentials = response.xboxObj
        //Connected is done
        callback.scope.launch(Dispatchers.IO) { // launch new non-block to stream
            showStatus("Connected. Maintaining...")
            // nextReq!! throws inside the coroutine if authentication gave no follow-up request.
            streamController.maintainConnection(response.nextReq!!)
        }
        return null
    }
}
