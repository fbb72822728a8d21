// Part of the stand-ins for the console and the key-exchange server (not app code): a fresh
// self-signed EC certificate (P-256) with its private key, made by the JDK's keytool into a
// temporary PKCS12 key store; and the EC key agreement both stand-ins compute.
package standin

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement

class SelfSigned(dname: String, san: String? = null) {
    val keyStore: KeyStore
    val certificate: X509Certificate get() = keyStore.getCertificate(ALIAS) as X509Certificate
    val privateKey: PrivateKey get() = keyStore.getKey(ALIAS, PASSWORD) as PrivateKey

    init {
        val file = File.createTempFile("standin", ".p12").apply { delete() }
        val command = mutableListOf(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", ALIAS,
            "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-dname", dname,
            "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(PASSWORD)
        )
        if (san != null) command += listOf("-ext", "SAN=$san")
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes()
        check(process.waitFor() == 0) { String(output) }
        keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
        file.delete()
    }

    companion object {
        const val ALIAS = "standin"
        val PASSWORD = "standin".toCharArray()
    }
}

object EcKeys {
    /** The 64-byte shared secret: SHA-512 of the ECDH secret of the two keys. */
    fun sharedSecret(own: PrivateKey, peer: PublicKey): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH").apply { init(own); doPhase(peer, true) }
        return MessageDigest.getInstance("SHA-512").digest(agreement.generateSecret())
    }

    /** A P-256 public key as 64 bytes, X then Y, each 32 bytes big-endian. */
    fun toRaw(key: ECPublicKey): ByteArray = fixed(key.w.affineX) + fixed(key.w.affineY)

    fun fromRaw(raw: ByteArray, params: ECParameterSpec): PublicKey = KeyFactory.getInstance("EC").generatePublic(
        ECPublicKeySpec(ECPoint(BigInteger(1, raw.copyOfRange(0, 32)), BigInteger(1, raw.copyOfRange(32, 64))), params)
    )

    private fun fixed(n: BigInteger): ByteArray = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
}
