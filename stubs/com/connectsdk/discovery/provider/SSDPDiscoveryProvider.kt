// Replacement for the device discovery library's SSDP search (not served here): sends an
// M-SEARCH over UDP to the search address (system property connectsdk.ssdp.address, "host:port",
// default the SSDP multicast group 239.255.255.250:1900), and for each answer fetches the
// description at its LOCATION header and reports a device with the description's <friendlyName>
// and the answer's source address.
package com.connectsdk.discovery.provider

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.service.command.ServiceCommandError
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import kotlin.concurrent.thread

class SSDPDiscoveryProvider(private val manager: DiscoveryManager) {
    @Volatile
    private var socket: DatagramSocket? = null

    fun start() {
        stop()
        val searchSocket = DatagramSocket()
        socket = searchSocket
        thread(isDaemon = true, name = "ssdp-search") { search(searchSocket) }
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    private fun search(searchSocket: DatagramSocket) {
        val address = System.getProperty("connectsdk.ssdp.address", "239.255.255.250:1900")!!
        val host = address.substringBeforeLast(':')
        val port = address.substringAfterLast(':').toInt()
        val request = "M-SEARCH * HTTP/1.1\r\nHOST: $address\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n"
            .toByteArray()
        val seenLocations = HashSet<String>()
        try {
            searchSocket.send(DatagramPacket(request, request.size, InetAddress.getByName(host), port))
            val buffer = ByteArray(4096)
            while (true) {
                val answer = DatagramPacket(buffer, buffer.size)
                searchSocket.receive(answer)
                val location = String(answer.data, 0, answer.length).lines()
                    .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim() ?: continue
                if (!seenLocations.add(location)) continue
                val name = fetchFriendlyName(location) ?: continue
                manager.reportDevice(ConnectableDevice(name, answer.address.hostAddress!!))
            }
        } catch (e: IOException) {
            // Closing the socket in stop() ends the receive; only other failures are reported.
            if (!searchSocket.isClosed) manager.reportFailure(ServiceCommandError(e.message))
        }
    }

    /** Null when the description cannot be read or names no device. */
    private fun fetchFriendlyName(location: String): String? = try {
        val connection = URL(location).openConnection()
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        val description = connection.getInputStream().bufferedReader().use { it.readText() }
        Regex("<friendlyName>\\s*(.*?)\\s*</friendlyName>", RegexOption.DOT_MATCHES_ALL)
            .find(description)?.groupValues?.get(1)
    } catch (e: IOException) {
        null
    }
}
