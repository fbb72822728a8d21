/*
 * Owns one XboxSession for a host and relays ChannelHost calls to the host that created it.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.CoroutineScope

class StreamConnector(private val callback: ChannelHost) : ChannelHost {
    var session: XboxSession? = null
        private set

    /**
     * Disconnects first, then resets the same session object, which stays referenced.
     */
    fun stopSession() {
        session?.apply {
            disconnect()
        }
        closeSession()
    }

    fun closeSession() {
        session?.reset()
    }

    override val scope: CoroutineScope
        get() = callback.scope

    public fun connect(host: String, tcpPort: Int, udpPort: Int) {
        // A new session replaces the reference in session, and its transports start immediately.
        session = XboxSession(this, host, tcpPort, udpPort)
        session!!.startTransports()
    }

    public override fun bindSearch(connectionException: ConnectionException) {
        callback.bindSearch(connectionException)
    }

    public override fun close() {
        callback.close()
    }

    public override fun setControlChannel(controlChannel: ControlChannel) {

        // When the allow_controls option is off, the control channel is never opened and the host
        // is closed instead.
        if(OptionsMenuItems.getBoolOption("allow_controls")) {
            session?.openControlChannel(controlChannel)
        }else{
            callback.close()
        }
    }

}
