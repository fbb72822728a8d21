package com.fenmeren.xboxStream.connectionmaintainer

import android.content.Context
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope

/**
 * ConnectionMaintainer reads these on every call, never caching them.
 */
interface MaintainerHost {
    val context: Context

    val overlay: ViewGroup?

    val coroutineScope: CoroutineScope

    fun keepAlive()

    fun dismissIndicator()

    /**
     * This gates re-registering for network changes after a disconnect.
     */
    val isConnected: Boolean
}
