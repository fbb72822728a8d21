/*
 * Receives connectivity-change broadcasts and passes each one on to a shared list of
 * NetworkObservers. A single instance comes from the lazy receiver property. register and
 * unregister attach it to an activity, guarded by a companion flag, so it is registered at most
 * once at a time. onReceive asks ConnectionManager for a state code, and notifyObservers maps that
 * code to an observer callback.
 */
package com.fenmeren.xboxStream.network

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

class NetworkReceiver private constructor() : BroadcastReceiver() {

    // Holds the single receiver instance handed out by the lazy property
    private object Holder {
        val receiver: NetworkReceiver = NetworkReceiver()
    }

    companion object {
        private var observers: ArrayList<NetworkObserver>? = null
        private var registered: Boolean = false

        val receiver: NetworkReceiver by lazy { Holder.receiver }

        fun createFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            filter.setPriority(100)
            return filter
        }
    }

    private fun notifyObservers(event: Int) {
        for (observer: NetworkObserver in observers!!) {
            // 0 calls onOffline, 1 calls onOnline and 2 calls onLimited; any other code notifies
            // no one.
            when(event) {
                0 -> {
                    observer.onOffline()
                }
                1 -> {
                    observer.onOnline()
                }
                2 -> {
                    observer.onLimited()
                }
            }
        }
    }

    fun register(activity: Activity) {
        // The flag is shared across activities, so a register from a second activity is ignored
        // until unregister runs.
        if (!registered) {
            registered = true
            activity.registerReceiver(receiver, createFilter())
        }
    }

    fun addObserver(newObserver: NetworkObserver) {
        if (observers == null) {
            observers = ArrayList()
        }
        if (!observers!!.contains(newObserver)) {
            observers!!.add(newObserver)
        }
    }

    fun unregister(activity: Activity) {
        if (registered) {
            registered = false
            // Must be called with the same activity that registered, since the flag does not
            // record which one did and Android rejects unregistering from another context.
            activity.unregisterReceiver(receiver)
        }
    }

    fun removeObserver(observer: NetworkObserver) {
        if (observers != null) {
            if (observers!!.contains(observer)) {
                observers!!.remove(observer)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val status: Int = ConnectionManager.getConnectionState(context)
        notifyObservers(status)
    }
}
