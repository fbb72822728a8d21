// Stand-in for the key-exchange server (outside code that cannot be had), for runs and tests: HTTPS on
// 127.0.0.1:8800 with a fresh self-signed certificate for the DNS name service.example, the host the
// app's URL names. The run points that name at this machine (surefire's -Djdk.net.hosts.file, see
// src/test/resources/hosts) and trusts the certificate (clientSslContext, installed by the test as
// the default HTTPS socket factory). POST /connection/discovery takes the form the app sends,
// message=[signed bytes of the console's discovery reply], reads the certificate from the reply (the
// layout of the app's PacketFormats "discovery_response"), makes its own P-256 key pair and agrees a
// secret with the certificate's public key, and answers in the JSON shape DiscoveryClient reads:
// liveid (the certificate's CN), request_num, message (the app does not read it: left empty),
// secret (SHA-512 of the ECDH secret, 64 bytes) and pubkey (its own public key, X||Y, 64 bytes).
package standin.keyserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import standin.EcKeys
import standin.SelfSigned

class KeyServerStandIn(port: Int = 8800) {
    private val keys = SelfSigned("CN=service.example", "dns:service.example")
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    @Volatile var requests = 0
        private set

    init {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys.keyStore, SelfSigned.PASSWORD) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/connection/discovery") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    /** An SSL context that trusts this server's certificate, for the app's side of a run. */
    fun clientSslContext(): SSLContext {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("key server", keys.certificate)
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }
    }

    private fun answer(exchange: HttpExchange) {
        requests++
        val body = try {
            discoveryAnswer(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        } catch (e: Exception) {
            System.err.println("key server stand-in: $e")
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun discoveryAnswer(form: String): String {
        val message = form.split("&").map { it.split("=", limit = 2) }
            .first { URLDecoder.decode(it[0], "UTF-8") == "message" }
            .let { URLDecoder.decode(it[1], "UTF-8") }
        val reply = message.removeSurrounding("[", "]").split(",").map { it.trim().toInt().toByte() }.toByteArray()
        val certificate = certificateOf(reply)
        val consoleKey = certificate.publicKey as ECPublicKey
        val own = KeyPairGenerator.getInstance("EC").apply { initialize(consoleKey.params) }.generateKeyPair()
        val secret = EcKeys.sharedSecret(own.private, consoleKey)
        val liveId = certificate.subjectX500Principal.name.substringAfter("CN=").substringBefore(",")
        fun data(bytes: ByteArray) = bytes.joinToString(",", "{\"data\":[", "]}") { (it.toInt() and 0xff).toString() }
        return "{\"res\":{\"liveid\":\"$liveId\",\"request_num\":1,\"message\":{\"data\":[]}," +
            "\"secret\":${data(secret)},\"pubkey\":${data(EcKeys.toRaw(own.public as ECPublicKey))}}}"
    }

    /** Header (type, payload length, version), flags, client_type, name, uuid, last_error, certificate. */
    private fun certificateOf(reply: ByteArray): X509Certificate {
        val buffer = ByteBuffer.wrap(reply)
        buffer.position(6 + 4 + 2)
        repeat(2) {
            val length = buffer.short.toInt() and 0xffff
            buffer.position(buffer.position() + length + 1)
        }
        buffer.int
        val certificate = ByteArray(buffer.short.toInt() and 0xffff).also { buffer.get(it) }
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(certificate)) as X509Certificate
    }

    fun close() = server.stop(0)
}
