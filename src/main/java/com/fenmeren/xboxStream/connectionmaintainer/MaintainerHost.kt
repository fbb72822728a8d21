/*
 * Screen-side services that ConnectionMaintainer gets through setHost: context, overlay, scope,
 * keep-alive, indicator dismissal and connection state.
 */
package com.fenmeren.xboxStream.connectionmaintainer

import android.content.Context
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope

interface MaintainerHost {
    fun getContext(): Context

    fun getOverlay(): ViewGroup?

    fun getCoroutineScope(): CoroutineScope

    fun keepAlive()

    fun dismissIndicator()

    fun isConnected(): Boolean
}
