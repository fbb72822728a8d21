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
            adapter.setConnectionState(callback)
        }

        fun setConnectionWatcher(adapter: DeviceController, watcher: com.fenmeren.xboxStream.connectionmaintainer.ConnectionListener) {
            adapter.setJob(watcher)
        }

        /**
         * id picks the callback to clear: 0 the connection listener, 1 the job, 2 the connection
         * state. Any other id, or a null adapter, changes nothing.
         */
        fun clearAdapterCallback(adapter: DeviceController?, id: Int) {
            when(id) {
                0 -> adapter?.setConnectionListener(null)
                1 -> adapter?.setJob(null)
                2 -> adapter?.setConnectionState(null)
            }
        }
    }

}
