/*
 * Runs a console handshake over the callback's UDP channel on the IO dispatcher. connect either
 * reuses a session that has a public key or builds one from discovery bytes: either the supplied
 * data or a freshly sent discovery packet. It hands those bytes to a DiscoveryClient as text and
 * fills a new Session from the reply. Both paths then build a connect request, cache the socket
 * host, send the request and parse the reply into a join request. Socket, interpreter and context
 * are read from the callback on every access, so the owner must set them before connecting.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.adapters.cast.xbox.XboxDeviceCache
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.http.DiscoveryClient
import com.fenmeren.xboxStream.connection.UdpCallback
import com.fenmeren.xboxStream.connection.UdpSocket
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class XboxConnectionCoordinator(private val callback: XboxConnectionCallback) : UdpCallback {

    /**
     * Null here makes the socket!! checks in connectToKnownDevice throw, and that error is
     * returned as a ConnectionException.
     */
    private val socket: UdpSocket?
        get() = callback.channel

    val responseInterpreter: ResponseInterpreter?
        get() = callback.responseInterpreter

    /**
     * A session counts as known only when it carries the console's public key.
     * Otherwise the new session goes to onSessionCreated before its connect attempt.
     */
    suspend fun connect(session: Session?, data: ByteArray?): XboxConnectionResult = withContext(Dispatchers.IO) {
        if (session != null && session.state.publicKey != null) {
            println("Connecting to known device")
            // Both paths pass the same 5_000 timeout to sendAndReceive.
            connectToKnownDevice(5_000, session)
        } else {
            println("Connecting to unknown device")
            val buildResult = buildXboxObj(data, 5_000)
            val newSession = buildResult.first
            if (newSession != null) {
                callback.onSessionCreated(newSession)
                connectToKnownDevice(5_000, newSession)
            } else {
                // buildResult.second is already wrapped once by buildXboxObj, and
                // ConnectionException wraps it again.
                XboxConnectionResult(exception = ConnectionException(buildResult.second))
            }
        }
    }

    private suspend fun connectToKnownDevice(timeout: Int, session: Session): XboxConnectionResult =
        withContext(Dispatchers.IO) {
            println("xbox: interpreting disc response")
            try {
            // A missing interpreter and a null request both end here with the same error.
            val connectRequest = responseInterpreter?.buildConnectRequest(session)
                ?: return@withContext XboxConnectionResult(exception = ConnectionException(Exception("Failed to read disc response")))

            // This is checked before caching, so a null host is never saved as the last identified
            // IP.
            if (socket!!.host == null) {
                return@withContext XboxConnectionResult(exception = ConnectionException(Exception("Device has a corrupted ip!")))
            }

            XboxDeviceCache.saveLastIdentifiedIp(socket!!.host!!)
            println("xbox: sending connect request")
                val response = socket?.sendAndReceive(connectRequest, timeout)
                println("interpreting connection result")
                if (response == null) {
                    XboxConnectionResult(exception = ConnectionException(Exception("Connection failed: status code 344")))
                } else {
                    println("xbox: interpreting the connect result from the device")
                    val joinRequest = responseInterpreter?.parseConnRes(response, session)
                    println("the join request is: $joinRequest")
                    // A null join request leads to the blocked-device dialog. A missing context
                    // throws here, and the catch below returns it as a ConnectionException.
                    if (joinRequest != null) {
                        println("returning the connection result which isn't null")
                        XboxConnectionResult(session, joinRequest)
                    } else {
                        val context = callback.context ?: throw NullPointerException()
                        val errorInteraction = XboxDialogs.createBlockedDeviceDialog(context)
                        XboxConnectionResult(exception = ConnectionException(interactionsBundle = errorInteraction))
                    }
                }
            } catch (e: Exception) {
                // Errors thrown by the send or parse steps are returned rather than rethrown.
                XboxConnectionResult(exception = ConnectionException(e))
            }
        }

    /**
     * The session is non-null only on success, and the exception is non-null only on failure.
     */
    private suspend fun buildXboxObj(data: ByteArray?, timeout: Int): Pair<Session?, Exception?> =
        withContext(Dispatchers.IO) {
            val exception: Exception = try {
                // Supplied data skips sending the discovery packet.
                val response = data ?: socket?.sendAndReceive(discoveryPacket, timeout)
                // A missing response surfaces as a NullPointerException and is reported as a blocked stream
                if (response!!.size > 0x8C) {
                    return@withContext fetchParamsFromServer(response)
                }
                Exception("Cast not ready. Please wait a few more seconds and try again")
            } catch (e: Exception) {
                if (e is NullPointerException) {
                    Exception("The Xbox keeps blocking the stream. Try to restart it or wait")
                } else {
                    e
                }
            }
            // This is reached only on failure, and the chosen exception gets one more Exception
            // wrapper.
            Pair(null, Exception(exception))
        }

    private suspend fun fetchParamsFromServer(data: ByteArray): Pair<Session?, Exception?> =
        withContext(Dispatchers.IO) {
            // The bytes are sent as their bracketed decimal listing, such as "[1, 2]", not as raw
            // bytes.
            val byteArray = data.contentToString()
            val client = DiscoveryClient()
            // Without a context no request is made, and the failure pair is returned.
            val result = callback.context?.let { client.requestDiscovery(it, byteArray) }
            if (result != null) {
                val session = Session()
                session.applyResponse(result)
                Pair(session, null)
            } else {
                Pair(null, Exception("failure to fetch params from the server"))
            }
        }

    /**
     * Sends the same discovery packet and returns null when the socket is missing or any exception
     * occurs.
     */
    suspend fun tryToGetResponseFromXbox(timeout: Int): ByteArray? = withContext(Dispatchers.IO) {
        try {
            socket?.sendAndReceive(discoveryPacket, timeout)
        } catch (e: Exception) {
            println("got exception: ${e.localizedMessage}")
            null
        }
    }

    companion object {
        /**
         * This 16-byte packet is sent by both buildXboxObj and tryToGetResponseFromXbox.
         */
        private val discoveryPacket: ByteArray = byteArrayOf(
            0xDD.toByte(),
            0x00,
            0x00,
            0x0A,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x03,
            0x00,
            0x00,
            0x00,
            0x02,
        )
    }
}
