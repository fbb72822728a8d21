/*
 * Tests the device search screen against a console served on this machine. An HTTP server returns
 * a description naming the device Den, and a UDP socket answers every datagram with a LOCATION
 * header pointing at it; a system property names that socket as the SSDP address. setUp starts
 * both and resets the screen's static first-resume flag, while tearDown stops any connection,
 * destroys the activity, closes both servers and clears the App fields the screen fills. Network
 * states are set on the shadow ConnectivityManager and announced by a real CONNECTIVITY_ACTION
 * broadcast, and waitFor bridges the socket threads and the main looper.
 */
package com.fenmeren.xboxStream.search

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.adapters.cast.xbox.XboxOneAdapter
import com.fenmeren.xboxStream.storage.LastUsedDevicePropsObj
import com.fenmeren.xboxStream.storage.LastUsedDeviceStore
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Set by open, which every test calls; tearDown relies on that.
     */
    private lateinit var controller: ActivityController<SearchActivity>
    private val activity get() = controller.get()

    // A console named "Den" on this machine: answers the SSDP search from 127.0.0.5 with the
    // address of its description.
    private val http = HttpServer.create(InetSocketAddress("127.0.0.5", 0), 0)
    /**
     * Port 0 picks a free port, which is read back through http.address and ssdp.localPort.
     */
    private val ssdp = DatagramSocket(InetSocketAddress("127.0.0.5", 0))

    @Before
    fun setUp() {
        http.createContext("/desc.xml") {
            // The description carries only the friendly name, and that name is what the rows show.
            val body = "<root><device><friendlyName>Den</friendlyName></device></root>".toByteArray()
            // The length is sent up front, so the exchange is complete once the body is written.
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        http.start()
        // The LOCATION header carries the HTTP server's chosen port.
        val answer = "HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.5:${http.address.port}/desc.xml\r\n\r\n".toByteArray()
        // A daemon thread, so it never keeps the JVM alive; it answers each datagram's sender
        // whatever the datagram contains.
        thread(isDaemon = true) {
            val request = DatagramPacket(ByteArray(1024), 1024)
            // receive throws once tearDown closes ssdp, which ends the loop.
            while (runCatching { ssdp.receive(request) }.isSuccess)
                ssdp.send(DatagramPacket(answer, answer.size, request.socketAddress))
        }
        System.setProperty("connectsdk.ssdp.address", "127.0.0.5:${ssdp.localPort}")
        // The flag is reset before any activity is built, so open sees a first resume.
        firstResumeAgain()
    }

    @After
    fun tearDown() {
        // Stops any connection attempt a test started before the activity and servers go away.
        App.castSettings?.adapter?.stopConnectionAttempt()
        controller.pause().stop().destroy()
        ssdp.close()
        http.stop(0)
        System.clearProperty("connectsdk.ssdp.address")
        // These App fields outlive the activity, so they are cleared for the next test.
        App.searchResults = null
        App.castSettings = null
    }

    /** The screen keeps its first-resume flag for the process; each case starts a new process. */
    private fun firstResumeAgain() = SearchActivity::class.java.getDeclaredField("firstResume")
        .apply { isAccessible = true }.let { (it.get(null) as AtomicBoolean).set(true) }

    private fun open() {
        // setup builds and resumes the screen; the idle then runs what the first resume posted.
        controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        idle()
    }

    /**
     * idleFor advances the looper clock by ms and runs tasks due by then; 0 runs only tasks
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] holds; the sockets answer on other threads. */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        // Unlike the main menu helper, this does not fail on time-out; it returns after about 5
        // seconds and the following assertion fails instead.
        while (!done() && System.currentTimeMillis() < until) { idle(); Thread.sleep(10) }
    }

    private fun list() = activity.findViewById<RecyclerView>(ViewIds.devices_lv)

    /**
     * Each row reads as name, space, IP; the manual-add row has an empty IP, which is why its
     * expected text ends in a space.
     */
    private fun rows() = (0 until list().childCount).map {
        val row = list().getChildAt(it)
        "${row.findViewById<TextView>(ViewIds.device_name_tv).text} ${row.findViewById<TextView>(ViewIds.device_ip_tv).text}"
    }

    private fun wifiText() = activity.findViewById<TextView>(ViewIds.wifi_tv).text.toString()

    private fun flipper() = activity.findViewById<ViewFlipper>(ViewIds.search_indication_flipper)

    /** The system tells of a network change: validated (online), not validated (limited) or none. */
    private fun networkChange(validated: Boolean?) {
        // null removes the active network; otherwise the same network gets fresh capabilities,
        // with VALIDATED added only for true.
        if (validated == null) shadowOf(manager).setActiveNetworkInfo(null)
        else shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // A real broadcast, so the activity's registered receiver gets it as it would in the app.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    private fun refresh() {
        activity.findViewById<View>(ViewIds.refresh_btn).performClick()
        idle()
    }

    /**
     * Gives an active Wi-Fi network before open, for the tests that reconnect the last device at
     * start.
     */
    private fun onWifi() = shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

    @Test
    fun searchListsAnsweringDevicesForItsDurationAndOfflineClearsThem() {
        open()
        networkChange(validated = true)
        assertEquals("Wi-Fi connected", wifiText())
        refresh()
        waitFor { rows().size == 2 }
        // The manual-add entry comes first, then the console found over SSDP at its loopback
        // address.
        assertEquals(listOf("Click to add device manually ", "Den 127.0.0.5"), rows())
        // Child 0 shows the search running; 7 seconds of looper time later, the search has ended
        // and child 1 is showing.
        assertEquals(0, flipper().displayedChild)
        idle(7000)
        assertEquals(1, flipper().displayedChild)

        // A limited network counts as no Wi-Fi and empties the list.
        networkChange(validated = false)
        assertEquals("No Wi-Fi: tap to connect", wifiText())
        assertEquals(emptyList<String>(), rows())

        networkChange(validated = true)
        refresh()
        waitFor { rows().size == 2 }
        // Losing the network in the middle of a search also ends the search.
        networkChange(validated = null)
        assertEquals("No Wi-Fi: tap to connect", wifiText())
        assertEquals(emptyList<String>(), rows())
        // the search has ended: the refresh button is back and enabled
        assertEquals(1, flipper().displayedChild)
        assertTrue(flipper().currentView.isClickable)
    }

    @Test
    fun manualIpIsCheckedThenHandedToTheConnectFlow() {
        open()
        networkChange(validated = true)
        refresh()
        // Row 0 is the manual-add entry, which opens an IP dialog.
        list().getChildAt(0).performClick()
        var dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(ViewIds.cancel_btn).performClick()
        assertFalse(dialog.isShowing)

        list().getChildAt(0).performClick()
        dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(ViewIds.input_et)
        // Both empty text and a three-part address are rejected with a toast, and the dialog stays
        // open.
        for (typed in listOf("", "127.0.0")) {
            input.setText(typed)
            dialog.findViewById<View>(ViewIds.submit_btn).performClick()
            idle()
            assertEquals("input illegal!", ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
        // Commas are accepted as separators: 127,0,0,9 is stored as 127.0.0.9.
        input.setText("127,0,0,9")
        dialog.findViewById<View>(ViewIds.submit_btn).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("127.0.0.9", App.castSettings!!.device.ip)
        val adapter = App.castSettings!!.adapter as XboxOneAdapter
        // The adapter sets its address on another thread.
        waitFor { adapter.getAddress() != null }
        assertEquals("127.0.0.9", adapter.getAddress())
    }

    @Test
    fun lastDeviceIsReconnectedByItsIp() {
        onWifi()
        // With the last argument false, the saved device is connected by its IP at start, without
        // a search.
        LastUsedDeviceStore.saveLastUsed(LastUsedDevicePropsObj("xboxOne", "Den", "127.0.0.9", false))
        open()
        assertEquals("Searching...", ShadowDialog.getLatestDialog().findViewById<TextView>(ViewIds.loading_tv).text)
        // The loading dialog is up while App.castSettings already holds the saved name and IP.
        assertEquals("Den 127.0.0.9", App.castSettings!!.device.let { "${it.name} ${it.ip}" })
        val adapter = App.castSettings!!.adapter as XboxOneAdapter
        waitFor { adapter.getAddress() != null }
        assertEquals("127.0.0.9", adapter.getAddress())
    }

    @Test
    fun lastDeviceToLookForIsConnectedWhenItsNameAnswers() {
        onWifi()
        LastUsedDeviceStore.saveLastUsed(LastUsedDevicePropsObj("xboxOne", "Den", "127.0.0.9", true))
        open()
        waitFor { App.castSettings != null }
        assertEquals("Den 127.0.0.5", App.castSettings!!.device.let { "${it.name} ${it.ip}" })
    }

    @Test
    fun cancellingTheLastDeviceSearchForgetsIt() {
        onWifi()
        // The saved name Kitchen never answers, so Den is listed but nothing is connected.
        LastUsedDeviceStore.saveLastUsed(LastUsedDevicePropsObj("xboxOne", "Kitchen", "127.0.0.9", true))
        open()
        val dialog = ShadowDialog.getLatestDialog()
        waitFor { rows().contains("Den 127.0.0.5") }
        assertNull(App.castSettings)
        // the user leaves and comes back: the screen cleans up, then shows the same dialog again
        controller.pause().stop().restart().resume()
        idle()
        // The dialog captured before leaving is showing again after the restart.
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(ViewIds.loading_cancel_btn).performClick()
        idle()
        assertEquals("Canceling...", dialog.findViewById<TextView>(ViewIds.loading_tv).text)
        // Cancelling clears the saved device, so no device name is stored any more.
        assertNull(LastUsedDeviceStore.getLastUsed().deviceName)
    }
}
