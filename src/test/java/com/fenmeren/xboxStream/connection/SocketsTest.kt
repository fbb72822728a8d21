/*
 * Exercises UdpSocket and TcpSocket against real loopback sockets under Robolectric. In the UDP
 * test, a peer thread answers the first datagram it gets with a fixed three-byte reply, and
 * sendAndReceive must return that reply within its 3000 ms limit. In the TCP test, a ServerSocket
 * accepts the client, writes three bytes and then closes. The test polls against a 5 s deadline
 * and idles the main looper between checks, first for the data and then for the disconnect
 * callback.
 */
package com.fenmeren.xboxStream.connection

import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocketsTest {
    @Test
    fun udpSocketSendsToAndReceivesFromAPeer() {
        // The socket binds the peer's port on every address, so the peer takes a second loopback
        // address and both share the port.
        val peer = DatagramSocket(null).apply {
            // reuseAddress has to be set before binding, which is why the socket is created
            // unbound with null.
            reuseAddress = true
            // Port 0 lets the system choose a free port, which is read back as localPort.
            bind(InetSocketAddress("127.0.0.2", 0))
        }
        val socket = UdpSocket(object : UdpCallback {})
        // The socket is bound to the peer's own address and port, which the shared reuse setting
        // allows.
        socket.bind("127.0.0.2", peer.localPort)
        val answer = Thread {
            // The 100-byte buffer holds the 2-byte request, and the reply goes back to the sender
            // address taken from the received packet.
            val packet = DatagramPacket(ByteArray(100), 100)
            peer.receive(packet)
            peer.send(DatagramPacket(byteArrayOf(9, 8, 7), 3, packet.socketAddress))
        }.apply { start() }

        val reply = runBlocking { socket.sendAndReceive(byteArrayOf(1, 2), 3000) }

        // join makes sure the peer thread has finished before the reply is checked and the sockets
        // are closed.
        answer.join()
        assertArrayEquals(byteArrayOf(9, 8, 7), reply)
        socket.close()
        peer.close()
    }

    @Test
    fun tcpSocketConnectsReportsDataAndThePeersClose() {
        val server = ServerSocket(0)
        val received = ArrayList<Byte>()
        var connected = false
        var disconnected = false
        val listener = object : Listener {
            override fun onConnected() { connected = true }
            override fun onDisconnected(e: Exception?) { disconnected = true }
            override fun onSocketError(e: SocketException) {}
            // onData runs away from the test thread, so the list is guarded by its own monitor
            // both here and in the polling loop.
            override suspend fun onData(data: ByteArray) { synchronized(received) { received.addAll(data.toList()) } }
        }
        val socket = TcpSocket("127.0.0.1", server.localPort, listener)
        // The listen loop blocks, so it runs on the IO dispatcher while the test thread accepts
        // the connection.
        GlobalScope.launch(Dispatchers.IO) { socket.listenPersistentlySameCoroutine(100) }
        val peer = server.accept()
        peer.getOutputStream().write(byteArrayOf(4, 5, 6))

        // A single deadline covers both waits, the data arriving and the disconnect.
        val until = System.currentTimeMillis() + 5000
        while (synchronized(received) { received.size } < 3 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(connected)
        assertArrayEquals(byteArrayOf(4, 5, 6), synchronized(received) { received.toByteArray() })

        // Closing the server side must reach the listener as onDisconnected.
        peer.close()
        while (!disconnected && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(disconnected)
        server.close()
    }
}
