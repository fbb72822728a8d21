package com.fenmeren.xboxStream.discovery.ip

import com.fenmeren.xboxStream.discovery.TimedSearch

abstract class ManualIpDiscovery : TimedSearch() {
    companion object {
        /**
         * Swaps commas for dots, e.g. 192,168,0,5 becomes 192.168.0.5.
         */
        fun normalizeIp(deviceIp: String): String? {
            return try {
                deviceIp.replace(",", ".")
            } catch (e: Exception) {
                null
            }
        }
    }
}
