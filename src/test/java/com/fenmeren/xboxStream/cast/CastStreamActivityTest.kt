/*
 * Drives CastStreamActivity under Robolectric against an XboxOneAdapter that is marked connected
 * and selected in SmartDeviceStore through a delegating controller. Each test opens the screen
 * with open(), which sets up the activity and drains the main looper. The @After step pauses,
 * stops and destroys it and clears App.castSettings, so every test has to open the screen before
 * it ends. The tests cover overlay taps, texture events, the back-button disconnect, screen
 * recording, network loss with reconnect prompts, the Wi-Fi lock across pause and stop, and how
 * the retry timer behaves while the screen is left.
 */
package com.fenmeren.xboxStream.cast

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.adapters.cast.xbox.XboxOneAdapter
import com.fenmeren.xboxStream.connectionmaintainer.ConnectionListener
import com.fenmeren.xboxStream.connectionmaintainer.ConnectionMaintainer
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.device.Device
import com.fenmeren.xboxStream.dialog.LoadingDialog
import com.fenmeren.xboxStream.search.ConnectionException
import com.fenmeren.xboxStream.search.SearchActivity
import com.fenmeren.xboxStream.smartdevice.SmartDeviceStore
import com.fenmeren.xboxStream.utils.views.textureview.TextureEvent
import com.fenmeren.xboxStream.utils.views.textureview.TextureEventBus
import com.fenmeren.xboxStream.utils.views.textureview.TextureListener
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CastStreamActivityTest {
    /**
     * The console sits at a second loopback address, and the reconnect checks compare against this
     * same object.
     */
    private val console = Device("Xbox", "127.0.0.2")
    private val adapter = XboxOneAdapter()
    /**
     * Each setDevice call on the selected controller adds its device here, so a reconnect attempt
     * shows up as a new entry.
     */
    private val reconnects = ArrayList<Device>()
    private lateinit var controller: ActivityController<CastStreamActivity>

    // The adapter as a console connection leaves it (that connection stops at the hidden protocol
    // strings): its job and connected flag; a plain view stands in for the session's controls, and
    // a new connection attempt is only recorded.
    @Before
    fun connectedAdapter() {
        // Reflection writes a new, active Job into the adapter's private job field, which is why
        // the setup runs before any screen is opened.
        XboxOneAdapter::class.java.getDeclaredField("job").apply { isAccessible = true }.set(adapter, Job())
        adapter.setConnected(true)
        SmartDeviceStore.select(object : DeviceController by adapter {
            override fun createView(context: Context) = View(context)
            override fun setDevice(dev: Device) { reconnects.add(dev) }
        }, console)
    }

    @After
    fun leaveScreen() {
        // Takes the activity through pause, stop and destroy after every test. App.castSettings is
        // global, so it is reset to keep one test's value out of the next.
        controller.pause().stop().destroy()
        App.castSettings = null
    }

    private fun open(): CastStreamActivity {
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // idle then runs whatever the screen posted to the main looper.
        controller = Robolectric.buildActivity(CastStreamActivity::class.java).setup()
        idle()
        return controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Every event has down time 0 and lands at (5, 5), so only the eventTime argument varies, and
     * the screen's tap timing sees that value.
     */
    private fun touch(view: View, time: Long, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 5f, 5f, 0))
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads the title from the AppCompat alertTitle view. The !! fails the test if the dialog has
     * no title view.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** Returns a switch that takes the screen's network off (false) or back on, validated (true), and broadcasts it. */
    private fun networkSwitch(activity: CastStreamActivity): (Boolean) -> Unit {
        // The network and its info are captured once while online, so switching back on restores
        // the same active network instead of a new one.
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork
        val info = manager.activeNetworkInfo
        return { online ->
            shadowOf(manager).setActiveNetworkInfo(if (online) info else null)
            if (online) shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idle()
        }
    }

    @Test
    fun overlayTapShowsDoubleTapHidesTextureReachesDecoderBackDisconnects() {
        val activity = open()
        val container = activity.findViewById<ViewGroup>(R.id.controls_layout_container)
        val controls = container.getChildAt(0)
        // The controls start INVISIBLE, and a down and up on the container 10 ms apart makes them
        // VISIBLE. On the controls, a second down at 250, 100 ms after the up at 150, counts as a
        // double tap and makes them GONE.
        assertEquals(View.INVISIBLE, controls.visibility)
        touch(container, 0, MotionEvent.ACTION_DOWN)
        touch(container, 10, MotionEvent.ACTION_UP)
        assertEquals(View.VISIBLE, controls.visibility)
        touch(controls, 100, MotionEvent.ACTION_DOWN)
        touch(controls, 150, MotionEvent.ACTION_UP)
        touch(controls, 250, MotionEvent.ACTION_DOWN)
        assertEquals(View.GONE, controls.visibility)

        val events = ArrayList<TextureEvent>()
        // The listener is registered before the surface callbacks are called by hand, so it sees
        // both events.
        TextureEventBus.getInstance().register(object : TextureListener {
            override fun onTextureEvent(args: TextureEvent) { events.add(args) }
        })
        val texture = SurfaceTexture(0)
        val listener = activity.findViewById<TextureView>(R.id.texture_view).surfaceTextureListener!!
        listener.onSurfaceTextureAvailable(texture, 1280, 720)
        listener.onSurfaceTextureDestroyed(texture)
        // The texture's availability and its destruction reach the bus as event types 1 and 3, in
        // that order, and both carry the same SurfaceTexture instance.
        assertEquals(listOf(1, 3), events.map { it.type })
        assertTrue(events.all { it.surfaceTexture === texture })

        // The adapter reports the disconnect the confirm asks for.
        var disconnectReported = false
        // A status listener installed just before back lets the test see the disconnect that
        // confirming triggers.
        adapter.setStatusListener(object : ConnectionListener {
            override fun onDisconnected() { disconnectReported = true }
            override fun onStatusChanged(status: Boolean) {}
        })
        // Back is sent as a down then up pair. The confirm with disconnect_msg must appear, and
        // its positive button must end with the adapter inactive and the activity finishing.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val confirm = latestAlert()
        assertEquals(activity.getString(R.string.disconnect_msg), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(disconnectReported)
        assertFalse(adapter.isActive)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keepAliveWithoutADeviceAddsNoControls() {
        // Clearing castSettings before opening is the case under test: keepAlive must then leave
        // the controls container empty.
        App.castSettings = null
        val activity = open()
        activity.keepAlive()
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.controls_layout_container).childCount)
    }

    @Test
    fun recordButtonCapturesTheScreenRecordsAndShares() {
        val activity = open()
        val record = activity.findViewById<View>(R.id.record_iv)
        record.performClick()
        // Record asks for screen capture through a result request with code 100.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        // The user allows the capture: the answer carries the projection's binder, as the system's does.
        val binder = Binder()
        // The projection proxy answers every call by its return type: true for boolean, 0 for int,
        // the binder for IBinder, a fixed string for String, and null for anything else.
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                IBinder::class.java -> binder
                String::class.java -> "projection"
                else -> null
            }
        }
        // attachInterface makes the binder's queryLocalInterface return the proxy, so the result's
        // binder resolves to it in-process.
        binder.attachInterface(projection as IInterface, IMediaProjection::class.java.name)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder))
        val displays = activity.getSystemService(DisplayManager::class.java)
        // Granting capture creates a virtual display named HBRecorder. A second click must remove
        // it, show record_made and open a share chooser.
        assertTrue(displays.displays.any { it.name == "HBRecorder" })

        record.performClick()
        idle()
        assertFalse(displays.displays.any { it.name == "HBRecorder" })
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.record_made)))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The Movies entry is made from the IO dispatcher.
        val resolver = shadowOf(activity.contentResolver)
        // The wait lasts up to 5 s for the MediaStore insert, idling the main looper between
        // checks. Exactly one insert must exist, with relative path Movies/xbStream Media.
        val until = System.nanoTime() + 5_000_000_000
        while (resolver.insertStatements.isEmpty() && System.nanoTime() < until) { idle(); Thread.sleep(5) }
        assertEquals("Movies/xbStream Media", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
    }

    @Test
    fun lostNetworkPromptsThenReconnectsAndFailureReturnsToSearch() {
        // The connection dropped: the screen's watcher finds the adapter disconnected.
        adapter.setConnected(false)
        // The adapter is disconnected before opening, so going offline brings up the
        // click_to_connect prompt.
        val activity = open()
        val setOnline = networkSwitch(activity)
        setOnline(false)
        assertEquals(activity.getString(R.string.click_to_connect), latestAlert().title())

        // Uptime is read before going online because the retry deadline counts from that moment.
        // For a timeout T, the clock first moves to online + T - 1 with no stop request, and one
        // further T passes the deadline.
        val online = SystemClock.uptimeMillis()
        setOnline(true)
        assertTrue(ShadowDialog.getLatestDialog() is LoadingDialog)
        assertEquals(listOf(console), reconnects)
        // The retry stops the attempt the adapter's timeout, in milliseconds, after going online.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(online + adapter.timeoutMillis - 1 - SystemClock.uptimeMillis()))
        assertFalse(adapter.isStopRequested())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(adapter.timeoutMillis))
        assertTrue(adapter.isStopRequested())

        // A failure reported after the stop gives the title reconnect_failure followed by ': User
        // cancel', not the exception's own message. The neutral button then starts SearchActivity.
        adapter.onConnectionFailed(ConnectionException(Exception("no answer")))
        idle()
        val failure = latestAlert()
        assertEquals(activity.getString(R.string.reconnect_failure) + ": User cancel", failure.title())
        failure.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun leavingAResumedStreamReleasesItsWifiLock() {
        open()
        // Reads the private wifiLock of the ConnectionMaintainer singleton. After a pause/resume
        // cycle followed by pause/stop, the lock must not be held.
        val lock = ConnectionMaintainer::class.java.getDeclaredField("wifiLock").apply { isAccessible = true }
            .get(ConnectionMaintainer.instance) as WifiManager.WifiLock
        controller.pause().resume()
        controller.pause().stop()
        assertFalse(lock.isHeld)
        // Restart and resume bring the controller back to the state from which leaveScreen's
        // pause, stop and destroy can follow.
        controller.restart().resume()
    }

    @Test
    fun aSecondReconnectClosesTheFirstIndicatorAndLeavingDropsTheRetryTillBack() {
        adapter.setConnected(false)
        val setOnline = networkSwitch(open())
        // Two offline/online cycles start two reconnects, yet at most one LoadingDialog may still
        // be showing.
        repeat(2) {
            setOnline(false)
            setOnline(true)
        }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is LoadingDialog && it.isShowing })
        // The user leaves the screen before the retry is due, then comes back: the system's
        // sticky connectivity broadcast reaches the screen again.
        controller.pause().stop()
        // While the screen is stopped, a full timeout passes with no stop request, so the pending
        // retry was dropped when the screen was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(adapter.timeoutMillis))
        assertFalse(adapter.isStopRequested())
        controller.restart().resume()
        // After coming back, going online again starts a new retry, and its timeout does end in a
        // stop request.
        setOnline(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(adapter.timeoutMillis))
        assertTrue(adapter.isStopRequested())
    }
}
