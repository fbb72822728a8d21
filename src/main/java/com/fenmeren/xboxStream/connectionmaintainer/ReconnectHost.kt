/*
 * What ReconnectController needs from ConnectionMaintainer: UI context, scope and overlay,
 * cancelling the adapter's attempt, and reporting success or failure.
 */
package com.fenmeren.xboxStream.connectionmaintainer

import android.content.Context
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope

interface ReconnectHost {
    fun cancelReconnect()

    fun getContext(): Context?

    fun getScope(): CoroutineScope?

    fun getOverlay(): ViewGroup?

    fun onConnected()

    val isBusy: Boolean

    fun showFailure(message: String?)
}
