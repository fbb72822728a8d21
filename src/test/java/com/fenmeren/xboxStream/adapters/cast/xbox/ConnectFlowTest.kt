/*
 * Drives SearchActivity under Robolectric from a typed IP through power-on, discovery and the key
 * exchange with ConsoleStandIn and KeyServerStandIn, then checks how each attempt ends. HTTPS
 * calls reach the key server because each test installs its client socket factory before the
 * activity starts, and the teardown puts the JVM default back. Every attempt ends on the same
 * failure toast, so the tests compare the request counters the two servers keep and what the
 * attempt wrote to App.sharedPrefs. The app's threads run for real while the main looper is idled
 * by hand, so every wait polls both.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketPacker
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra.Packet
import com.fenmeren.xboxStream.search.SearchActivity
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.console.ConsoleStandIn
import standin.keyserver.KeyServerStandIn

/** Jobs 15 and 21: a typed IP, through the search screen, to the console and key server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private val ip = ConsoleStandIn.HOST
    /**
     * Read at construction, before startKeyServer replaces it; JUnit builds a new instance per
     * test, so each test restores the factory it found.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var keyServer: KeyServerStandIn
    /**
     * Nullable because only the tests that create a console set it; stop closes it when present.
     */
    private var console: ConsoleStandIn? = null
    /**
     * A getter, so each read returns the newest toast, not the one present when the test started.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun startKeyServer() {
        keyServer = KeyServerStandIn()
        // The factory is JVM-wide, so it applies to every HttpsURLConnection the app opens until
        // stop restores it.
        HttpsURLConnection.setDefaultSSLSocketFactory(keyServer.clientSslContext().socketFactory)
    }

    @After
    fun stop() {
        // Attempts still running after the assertions are stopped first, and the shared
        // App.searchResults is cleared so the next test's screen starts with no results.
        App.searchResults?.second?.forEach { it.stopConnectionAttempt() }
        App.searchResults = null
        console?.close()
        keyServer.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls (20 s at most) while the app's threads work and the main looper runs their callbacks. */
    private fun idleUntil(done: () -> Boolean) {
        // Each round idles first and checks after, so callbacks the app's threads posted have run
        // before done is evaluated.
        repeat(2000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Refresh, tap the "add manually" row, type the IP and submit; waits for the toast that ends the attempt. */
    private fun connectByTypedIp(activity: SearchActivity): CharSequence {
        // Cleared so a toast from an earlier attempt on the same activity cannot end the wait at
        // once; the third test connects twice.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.refresh_btn).performClick()
        idle()
        // The idle after the refresh lets the list lay out its first row before
        // findViewHolderForAdapterPosition is asked for it; the non-null assertion throws if it is
        // still missing.
        activity.findViewById<RecyclerView>(R.id.devices_lv).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_et).setText(ip)
        dialog.findViewById<View>(R.id.submit_btn).performClick()
        idleUntil { toast != null }
        return toast
    }

    private fun searchScreen() = Robolectric.buildActivity(SearchActivity::class.java).setup().get()

    @Test
    fun typedIpRunsDiscoveryAndKeyExchangeThenStopsAtTheBlankConnectRequestName() {
        val console = ConsoleStandIn().also { console = it }

        // ResponseInterpreter.buildConnectRequest: setField("iv") finds no field (its name is blank).
        assertEquals("Connection attempt failed", connectByTypedIp(searchScreen()))
        // One discovery and one key-server request: the attempt got past both before it failed.
        assertEquals(1, console.discoveries)
        assertEquals(1, keyServer.requests)

        // The session built from the key server's answer is saved; its keys are the console's.
        val prefs = App.sharedPrefs
        assertEquals(console.liveId, prefs.getString("xbox_live_id"))
        val secret = prefs.getObject("xbox_secret", ByteArray::class.java)!!
        val publicKey = prefs.getObject("xbox_public_key", ByteArray::class.java)!!
        // Encrypts a message with the saved secret and public key; the next line decrypts it with
        // the secret the console derives for that public key, so matching JSON shows both sides
        // hold the same keys.
        val sent = PacketPacker(null, "message.json").apply { setField("json", "{}") }.pack(Session(secret, publicKey, console.liveId))!!
        val received = Packet("", sent).deserialize(Session(console.secretFor(publicKey), publicKey, console.liveId))!!
        assertEquals("{}", (received["protected_payload"] as Map<*, *>)["json"])
    }

    @Test
    fun cachedConsoleGetsPowerOnUntilItAnswersThenTheConnectGoesOn() {
        // With wakeAfter = 3 the attempt has to keep sending power-on until the console answers;
        // exactly three are expected, followed by one discovery and one key request.
        val console = ConsoleStandIn(wakeAfter = 3).also { console = it }
        // A console cached as XboxOneConnection.onSessionCreated saves it, credentials not expired.
        App.sharedPrefs.run {
            putString("xbox_live_id", console.liveId)
            putObject("xbox_secret", ByteArray(64))
            putObject("xbox_public_key", ByteArray(64))
            putString("xbox_last_device_name", ip)
            putString("xbox_last_device_ip", ip)
            // 86,400,000 ms is one day, so the cached certificate counts as unexpired for the
            // whole test.
            putLong("xbox_cert_exp_date", System.currentTimeMillis() + 86_400_000)
        }

        assertEquals("Connection attempt failed", connectByTypedIp(searchScreen()))
        assertEquals(3, console.powerOns)
        assertEquals(1, console.discoveries)
        assertEquals(1, keyServer.requests)
    }

    @Test
    fun failureBlocksAnIdentifiedConsoleFor4SecondsAndARefusalDoesNotExtendIt() {
        val console = ConsoleStandIn().also { console = it }
        // Saved by XboxConnectionCoordinator once a connect request is built (never here: blank name).
        XboxDeviceCache.saveLastIdentifiedIp(ip)
        val activity = searchScreen()
        val start = System.currentTimeMillis()

        assertEquals("Connection attempt failed", connectByTypedIp(activity))
        val blockedUntil = App.sharedPrefs.getLong("next_legal_xbox_request_millis", 0)
        // The stored time minus 4000 ms must fall between the test start and now: a failure at t
        // ms stores t + 4000, so a failure at 1,000,000 stores 1,004,000.
        assertTrue(blockedUntil - 4000 in start..System.currentTimeMillis())

        // The second attempt, inside those 4 seconds, is refused with TimeoutException's message;
        // the stored time stays the same and the console sees no second discovery.
        assertEquals(TimeoutException().message, connectByTypedIp(activity))
        assertEquals(blockedUntil, App.sharedPrefs.getLong("next_legal_xbox_request_millis", 0))
        assertEquals(1, console.discoveries)
    }
}
