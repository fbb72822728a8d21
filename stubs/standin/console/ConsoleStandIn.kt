// Stand-in for the game console (a device; there is none on these machines), for runs and tests.
// It listens on UDP 127.0.0.2:5050: the app binds the wildcard address on port 5050 and sends to
// the console's same port, so the console takes a second loopback address (both sockets reuse the
// address) and the user types 127.0.0.2. It answers the app's 16-byte discovery request with a
// discovery reply in the layout of the app's PacketFormats "discovery_response", carrying a fresh
// self-signed EC certificate whose subject CN is its live id. In standby (wakeAfter > 0) it answers
// nothing until it has received wakeAfter power-on packets (datagrams carrying its live id). The
// app sends nothing after discovery (its connect request stops at a blank field name), so this is
// all it answers.
package standin.console

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.interfaces.ECPublicKey
import java.util.UUID
import kotlin.concurrent.thread
import standin.EcKeys
import standin.SelfSigned

class ConsoleStandIn(val liveId: String = "FD00112233445566", private val wakeAfter: Int = 0) {
    private val keys = SelfSigned("CN=$liveId")
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(HOST, PORT))
    }
    @Volatile var powerOns = 0
        private set
    /** Discovery requests answered. */
    @Volatile var discoveries = 0
        private set

    init {
        thread(isDaemon = true, name = "console stand-in") { serve() }
    }

    private fun serve() {
        val packet = DatagramPacket(ByteArray(1500), 1500)
        while (true) {
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                return
            }
            val data = packet.data.copyOf(packet.length)
            if (data.size == 16 && data[0] == 0xDD.toByte()) {
                if (powerOns >= wakeAfter) {
                    discoveries++
                    socket.send(DatagramPacket(discoveryReply, discoveryReply.size, packet.socketAddress))
                }
            } else if (String(data, Charsets.ISO_8859_1).contains(liveId)) {
                powerOns++
            }
        }
    }

    private val discoveryReply: ByteArray by lazy {
        val certificate = keys.certificate.encoded
        val payload = ByteArrayOutputStream()
        DataOutputStream(payload).run {
            writeInt(0) // flags
            writeShort(0) // client_type
            writeString("Console stand-in") // name
            writeString(UUID.randomUUID().toString()) // uuid
            writeInt(0) // last_error
            writeShort(certificate.size) // certificate_length
            write(certificate)
        }
        val packet = ByteArrayOutputStream()
        DataOutputStream(packet).run {
            // The app's type bytes are blank (a hidden string); the stand-in leaves them zero.
            writeShort(0)
            writeShort(payload.size())
            writeShort(2) // version
            write(payload.toByteArray())
        }
        packet.toByteArray()
    }

    private fun DataOutputStream.writeString(s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        writeShort(bytes.size)
        write(bytes)
        writeByte(0)
    }

    /** The secret the console shares with a client that sends it this public key (64 bytes X||Y). */
    fun secretFor(clientPublicKey: ByteArray): ByteArray {
        val params = (keys.certificate.publicKey as ECPublicKey).params
        return EcKeys.sharedSecret(keys.privateKey, EcKeys.fromRaw(clientPublicKey, params))
    }

    fun close() = socket.close()

    companion object {
        const val HOST = "127.0.0.2"
        const val PORT = 5050
    }
}
