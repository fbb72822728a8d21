package com.fenmeren.xboxStream.search

import android.content.Context
import com.fenmeren.xboxStream.discovery.DiscoveryListener
import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle

interface SearchView : DiscoveryListener {
    val context: Context?

    fun onConnected(status: String, deviceName: String, deviceIp: String)

    fun showMessage(msg: String)

    fun onInteraction(interactions: UserInteractionBundle)

    fun stopUi()

    fun clearUi()

    /**
     * allAdaptersFailed is true once every cast adapter has failed; showError is false when
     * the failure carries interactions.
     */
    fun onConnectFailed(msg: String?, allAdaptersFailed: Boolean, showError: Boolean)

    fun onSearchEnd()

    fun onMessage(msg: String)

    /**
     * While true, the connect timeout does nothing.
     */
    fun isConnecting(): Boolean

    fun showStatus(s: String)
}
