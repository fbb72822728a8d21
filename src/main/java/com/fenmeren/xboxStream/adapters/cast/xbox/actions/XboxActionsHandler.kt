package com.fenmeren.xboxStream.adapters.cast.xbox.actions

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.connection.UdpSocket
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class XboxActionsHandler(private val callback: XboxActionsCallback) {
    val nanoChannel: NanoChannelMessages?
        get() = callback.nanoChannel
    private val channel: UdpSocket?
        get() = callback.channel
    val currentXbox: Session?
        get() = callback.currentXbox

    private val retryDelayMillis = 1000
    private var awake=false

    /**
     * Returns null once the request is sent. It returns a ConnectionException only when the
     * session, message builder or request bytes are null. A null channel skips the send without
     * any error.
     */
    suspend fun openNanoChannel(): ConnectionException? {
        return withContext(Dispatchers.IO) {
            println("try to open nano channel")
            val xboxObj = currentXbox
            val nanoChannelMessages=nanoChannel

            //open a nanochannel by making request
            val channelRequest:ByteArray? = if(xboxObj!=null&&nanoChannelMessages!=null) nanoChannelMessages.buildLiveChannelRequest(xboxObj) else null

            if (channelRequest == null) {
                return@withContext ConnectionException(Exception("Failed to open the nano channel"))
            }
            sendPacket(channelRequest)
            println("nano channel open request sent!")
            null
        }
    }

    fun clearAwake(){
        awake=false
    }

    private suspend fun sendPacket(key: ByteArray?) {
        withContext(Dispatchers.IO) {
            if (key == null) return@withContext
            channel?.send(key)
        }
    }

    private suspend fun sendTurnOnRequest(key: ByteArray): ByteArray? {
        return withContext(Dispatchers.IO) {
            channel?.send(key)
            callback.awaitTurnOn(retryDelayMillis)
        }
    }



    suspend fun turnOldDeviceOn(session: Session): ByteArray? {
        return withContext(Dispatchers.IO) {

            //try to send power on pack
            val powerOnPacket:ByteArray?=nanoChannel?.buildPowerOn(session.liveId!!)
            // Cleared before retrying, so a true value left from an earlier wake-up cannot keep
            // the loop spinning.
            awake = false
            callback.showStatus("Sleep. Awaking...")
            if (powerOnPacket == null) return@withContext null
            var i = 0
            val k = 30
            // first attempt, then up to k retries until the console answers
            var response: ByteArray? = sendTurnOnRequest(powerOnPacket)
            // Makes at most 31 sends: one before the loop, then up to k = 30 retries, each waiting
            // through awaitTurnOn. A stopped connection ends it early with null.
            while (response == null || awake) {
                println("xbox console not turning on.")
                i++
                if (callback.isStopped) return@withContext null
                if (i > k) return@withContext null
                response = sendTurnOnRequest(powerOnPacket)
            }
            // Marks the wake-up as done until clearAwake() or the next turnOldDeviceOn call
            // resets it.
            awake = true
            callback.showStatus("Awake. Connecting...")
            response
        }
    }
}
