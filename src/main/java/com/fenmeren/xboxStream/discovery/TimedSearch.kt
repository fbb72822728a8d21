/*
 * Runs a search for at most timeoutMillis, with a running flag so that repeated start or stop
 * calls fire onStart and onStop only once. start schedules the timeout. stopSearch clears every
 * pending post and, unless reset is false, tells the callback on the main thread that the search
 * stopped. restart stops silently, then starts again 2000 ms later.
 */
package com.fenmeren.xboxStream.discovery

import android.content.Context
import android.os.Handler
import android.os.Looper

abstract class TimedSearch {
    abstract val timeoutMillis: Long
    lateinit var callback: DiscoveryListener
    private var running = false
    private val handler = Handler()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun restart(context: Context) {
        stopSearch(false)
        handler.postDelayed(
            {
                start(context)
            }, 2000
        )
    }

    fun start(context: Context) {
        if (running) return
        running = true
        onStart(context)
        handler.postDelayed(
            { onTimeout() },
            timeoutMillis
        )
    }

    fun stopSearch(reset: Boolean = true) {
        if (running) {
            running = false
            onStop()
            if (reset) {
                mainHandler.post {
                    callback.onSearchStopped()
                }
            }
        }
        // This runs even when the search is not running, so it still drops a pending timeout or a
        // delayed restart.
        handler.removeCallbacksAndMessages(null)
    }

    fun onTimeout() {
        if (running) stopSearch()
    }

    abstract fun onStart(context: Context)
    abstract fun onStop()
}
