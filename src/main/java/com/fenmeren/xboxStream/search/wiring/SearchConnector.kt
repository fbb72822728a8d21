/*
 * Hands shared delegates to every discovered device and search: each DeviceController in
 * castAdaptersList gets the same ConnectionListener and StreamListener through AdapterWiring, and
 * each TimedSearch in searchAdaptersList gets the same DiscoveryListener as its callback.
 */
package com.fenmeren.xboxStream.search.wiring

import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.discovery.DiscoveryListener
import com.fenmeren.xboxStream.discovery.TimedSearch
import com.fenmeren.xboxStream.ui.ConnectionListener
import com.fenmeren.xboxStream.ui.StreamListener

class SearchConnector {
    companion object {
        fun wire(
            searchAdaptersList: ArrayList<TimedSearch>, castAdaptersList: ArrayList<DeviceController>,
            remoteToSearchDelegate : ConnectionListener,
            castAdapterToConnectionDelegate: StreamListener,
            searchAdapterDelegate:
            DiscoveryListener
        ) {
            // An empty list just skips its loop, so calling wire with no adapters changes nothing.
            for (i in castAdaptersList.indices) {
                AdapterWiring.setRemoteCallback(castAdaptersList[i], remoteToSearchDelegate)
            }
            for (i in castAdaptersList.indices) {
                AdapterWiring.setConnectionCallback(castAdaptersList[i], castAdapterToConnectionDelegate)
            }
            for (i in searchAdaptersList.indices) {
                searchAdaptersList[i].callback = searchAdapterDelegate
            }
        }
    }
}
