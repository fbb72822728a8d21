/*
 * What DialogController calls on ReconnectController: UI access, retry and cancel, and passing the
 * interaction dialog's input and dismissal on to the adapter.
 */
package com.fenmeren.xboxStream.connectionmaintainer

import android.content.Context
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope

interface ReconnectUiCallbacks {
    val context: Context?

    fun getScope(): CoroutineScope?

    fun getOverlay(): ViewGroup?

    fun cancelReconnect()

    fun onRetry()

    fun submitInput(id: Int?, text: String?, flags: Int?)

    fun enableClicks()
}
