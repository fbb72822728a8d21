package com.fenmeren.xboxStream.search.wiring

import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.ui.ConnectionListener
import com.fenmeren.xboxStream.ui.StreamListener

class AdapterWiring {

    companion object {

        fun setRemoteCallback(adapter: DeviceController, callback: ConnectionListener) {
            adapter.setConnectionListener(callback)
        }

        fun setConnectionCallback(adapter: DeviceController, callback: StreamListener) {
            adapter.setStreamListener(callback)
        }

        fun setConnectionWatcher(adapter: DeviceController, watcher: com.fenmeren.xboxStream.connectionmaintainer.ConnectionListener) {
            adapter.setStatusListener(watcher)
        }

        /**
         * id picks the callback to clear: 0 the connection listener, 1 the status listener, 2 the stream
         * listener. Any other id, or a null adapter, changes nothing.
         */
        fun clearAdapterCallback(adapter: DeviceController?, id: Int) {
            when(id) {
                0 -> adapter?.setConnectionListener(null)
                1 -> adapter?.setStatusListener(null)
                2 -> adapter?.setStreamListener(null)
            }
        }
    }

}
