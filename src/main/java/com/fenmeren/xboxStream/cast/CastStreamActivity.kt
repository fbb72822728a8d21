/*
 * Full-screen stream screen that hosts the video texture, an optional on-screen controls overlay,
 * interstitial ads and screen recording. onCreate connects the TextureView to TextureEventBus,
 * starts the monitor and session controller, makes this activity the ConnectionMaintainer host,
 * and creates the ad handler and recorder when allowed. The streamActive flag is set in onResume
 * and cleared in onStop; isConnected reports it, and so does the ad gate. The controls overlay is
 * built on the first successful keepAlive, and key and motion input reaches it only when the
 * external controller option is on. Back asks for confirmation before disconnecting the adapter.
 */
package com.fenmeren.xboxStream.cast

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ads.AdEnforcer
import com.fenmeren.xboxStream.ads.InterstitialAdListener
import com.fenmeren.xboxStream.ads.InterstitialAdObj
import com.fenmeren.xboxStream.ads.RecurringInterstitialAdHandler
import com.fenmeren.xboxStream.capability.AppCapabilities
import com.fenmeren.xboxStream.cast.record.RecordingCallback
import com.fenmeren.xboxStream.cast.record.ScreenRecorder
import com.fenmeren.xboxStream.connectionmaintainer.ConnectionMaintainer
import com.fenmeren.xboxStream.connectionmaintainer.MaintainerHost
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxStream.smartdevice.SmartDeviceStore
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.network.NetworkReceiver
import com.fenmeren.xboxStream.utils.views.textureview.TextureEvent
import com.fenmeren.xboxStream.utils.views.textureview.TextureEventBus

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class CastStreamActivity : AppCompatActivity(), CastCallback, CastEventListener, MaintainerHost,
    CoroutineScope, InterstitialAdListener, RecordingCallback {

    /**
     * Overlay view created by the current device adapter; stays null until setupControlsOverlay
     * succeeds, and forwarded input is dropped while it is null.
     */
    private var controlsView: View? = null
    /**
     * Makes sure the overlay is added to the container once, even though keepAlive can run many
     * times.
     */
    private var controlsAttached: Boolean = false
    private val castSessionController = CastSessionController(this)
    private val castMonitor = CastMonitor(this)
    /**
     * Stays null when interstitials are not allowed, so every ad call below becomes a no-op.
     */
    private var interstitialManager: RecurringInterstitialAdHandler? = null

    /**
     * Null unless recording was allowed at creation; the record click and activity result then do
     * nothing.
     */
    private var screenRecorder: ScreenRecorder? = null
    /**
     * True from onResume until onStop; returned by isConnected and therefore by the interstitial
     * gate.
     */
    private var streamActive: Boolean = false

    /**
     * Parent job of every coroutine launched in this scope; cancelling it in onDestroy cancels
     * them all.
     */
    private val job = Job()

    /**
     * Hides the status and navigation bars and keeps the layout stable; with sticky immersive mode
     * a swipe shows the bars only briefly. The flags are reapplied in onResume and on regaining
     * focus because the system can clear them.
     */
    private val immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    override fun getCoroutineScope(): CoroutineScope = this
    /**
     * Coroutines launched here run on the main thread and end when job is cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun getContext(): Context {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_stream)
        // The video decoder draws on this view's texture, handed over through the texture events.
        findViewById<TextureView>(R.id.texture_view).surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) =
                TextureEventBus.getInstance().post(TextureEvent(1, surface))
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) =
                TextureEventBus.getInstance().post(TextureEvent(2, surface))
            // Returning true lets the TextureView release the SurfaceTexture itself, so whoever
            // handles the destroyed event must stop drawing on it.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                TextureEventBus.getInstance().post(TextureEvent(3, surface))
                return true
            }
            // Per-frame updates are not forwarded.
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        DialogHelper.showToast(
            this,
            "Show/hide controls with double tap!",
            true
        )
        castMonitor.start()
        castSessionController.start()
        // Cleared so that the overlay is built on the first keepAlive.
        controlsAttached = false
        // From here on the ConnectionMaintainer can call this activity through the MaintainerHost
        // overrides below.
        ConnectionMaintainer.instance.setHost(this)
        initInterstitialAd()
        if (ScreenRecorder.isRecordAllowed()) {
            screenRecorder = ScreenRecorder(this, this)
        }
    }

    /**
     * Every key other than volume and back is consumed by returning true, so normal activity
     * handling never sees it. With use_external_controller on, a gamepad button press goes to
     * controlsView; with it off, the press is dropped.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume and back keys take the default dispatch: back reaches onBackPressed and the
        // system still handles the volume.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || event.keyCode == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event)
        }
        if (OptionsMenuItems.getBoolOption("use_external_controller")) {
            controlsView?.dispatchKeyEvent(event)
        }
        return true
    }

    /**
     * Generic motion such as joystick input follows the same rule: it is forwarded only with the
     * external controller option on, and it is always consumed.
     */
    override fun onGenericMotionEvent(motionEvent: MotionEvent): Boolean {
        if (OptionsMenuItems.getBoolOption("use_external_controller")) {
            controlsView?.onGenericMotionEvent(motionEvent)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Set before showAd so that isPopInterLegal, which the ad handler holds, already returns
        // true at that call.
        streamActive = true
        hideSystemUi()
        // Also resets the maintainer's search each time the screen resumes.
        registerNetworkReceiver()
        interstitialManager?.showAd()
    }

    // Interstitials may only pop up while the stream screen is active.
    private fun isPopInterLegal(): Boolean {
        return isConnected()
    }

    /**
     * Pending ads are cancelled first, then streamActive is cleared and the connection dropped,
     * all before super.onStop.
     */
    override fun onStop() {
        interstitialManager?.cancelScheduled()
        stopStreaming()
        unregisterNetworkReceiver()
        super.onStop()
    }

    /**
     * Only unregisters the network receiver; the stream itself keeps running.
     */
    override fun dismissIndicator() {
        unregisterNetworkReceiver()
    }

    override fun getActivity(): AppCompatActivity? {
        return this
    }

    override fun getOverlay(): ViewGroup? {
        // The root layout is handed out as the overlay container.
        return findViewById<ConstraintLayout>(R.id.papa_view)
    }

    /**
     * Reports the lifecycle flag, not an actual network check.
     */
    override fun isConnected(): Boolean {
        return streamActive
    }

    /**
     * Resets the current device adapter if there is one, then makes sure the controls exist; once
     * they are attached, repeat calls only reset.
     */
    override fun keepAlive() {
        SmartDeviceStore.getCurrentItem()?.adapter?.reset()
        setupControlsOverlay()
    }

    /**
     * Does nothing once the overlay is attached or when allow_controls is off. If there is no
     * current item, adapter or view, it returns with controlsAttached still false, so a later
     * keepAlive tries again.
     */
    private fun setupControlsOverlay() {
        if (controlsAttached) return
        if (OptionsMenuItems.getBoolOption("allow_controls")) {
            controlsView = SmartDeviceStore
                .getCurrentItem()
                ?.adapter
                ?.createView(this) ?: return
            controlsView?.let {
                // Lifting a finger anywhere on the container shows the controls again; the
                // listener consumes every touch on the container.
                findViewById<ConstraintLayout>(R.id.controls_layout_container).setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        controlsView?.isVisible = true
                    }
                    true
                }
                // A double tap on the controls hides them with GONE, except in controller-only
                // mode, where they stay visible.
                val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDoubleTap(e: MotionEvent?): Boolean {
                        if (!AppCapabilities.isControllerOnly()) {
                            controlsView?.isGone = true
                        }
                        return super.onDoubleTap(e)
                    }
                }
                val gestureDetector = GestureDetector(this, gestureListener)
                controlsView!!.setOnTouchListener(GestureTouchListener(gestureDetector))
            }
            // Index 0 puts the controls beneath the container's other children in drawing order.
            findViewById<ConstraintLayout>(R.id.controls_layout_container).addView(controlsView, 0)
            // Outside controller-only mode the controls start INVISIBLE, keeping their layout
            // space. A tap shows them, and a double tap then hides them as GONE.
            if (!AppCapabilities.isControllerOnly()) {
                controlsView!!.isInvisible = true
            }
            controlsAttached = true
        }
    }

    private fun registerNetworkReceiver() {
        NetworkReceiver.receiver.register(this)
        ConnectionMaintainer.instance.resetSearch()
    }

    private fun initInterstitialAd() {
        if (AdEnforcer.getInstance.isInterstitialAllowed) {
            // Ad unit string plus the keys for the minimum and maximum seconds between pops.
            val interstitialAdObj = InterstitialAdObj(
                R.string.admob_stream_activity_inter_ad,
                minPopTimeRCKey = "xbox_one_stream_activity_interstitial_min_sec",
                maxPopTimeRCKey = "xbox_one_stream_activity_interstitial_max_sec"
            )
            // The handler receives isPopInterLegal so that it can check streamActive before
            // popping.
            interstitialManager = RecurringInterstitialAdHandler(this, this, interstitialAdObj, ::isPopInterLegal)
        }
    }

    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = immersiveFlags
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results with request code 100 reach the screen recorder; all other results get just
        // the super call.
        if (requestCode == 100) {
            screenRecorder?.handleActivityResult(this, resultCode, data)
        }
    }

    /**
     * Takes a View so it can act as a layout onClick handler; it toggles recording only when a
     * recorder exists.
     */
    fun onRecordClick(view: View) {
        screenRecorder?.toggleRecording(this)
    }

    override fun getRecordButton(): ImageView {
        return findViewById<AppCompatImageView>(R.id.record_iv)
    }

    /**
     * The dialog has an empty title. The positive button acts only while the maintainer's search
     * is not open; otherwise the dialog stays up and nothing happens.
     */
    override fun onBackPressed() {
        DialogHelper.createConfirmDialog(
            this,
            "",
            getString(R.string.disconnect_msg),
            getString(R.string.yes_disconnect),
            getString(R.string.no_disconnect),
            DialogInterface.OnClickListener { dialog, _ ->
                if (!ConnectionMaintainer.instance.isSearchOpened) {
                    ConnectionMaintainer.instance.disconnectAdapter()
                    dialog.dismiss()
                    unregisterNetworkReceiver()
                    // Runs the default back handling only after the adapter is disconnected and
                    // the receiver is unregistered.
                    super.onBackPressed()
                }
            },
            DismissClickListener
        ).show()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after dialogs and similar windows, which can bring back the system
        // bars.
        if (hasWindowFocus()) {
            hideSystemUi()
        }
    }

    /**
     * Called from onStop, dismissIndicator and the back confirmation, so it can run more than
     * once; any exception is printed and swallowed.
     */
    private fun unregisterNetworkReceiver() {
        try {
            NetworkReceiver.receiver.unregister(this)
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * The flag is cleared before the disconnect, so isConnected is already false while the
     * connection closes.
     */
    private fun stopStreaming() {
        setStreamActive(false)
        pauseStream()
    }

    private fun pauseStream() {
        ConnectionMaintainer.instance.disconnect()
    }

    /**
     * Public setter, which lets code outside this class change what isConnected reports.
     */
    fun setStreamActive(active: Boolean) {
        streamActive = active
    }

    /**
     * Recording stops before the coroutine job is cancelled and the activity is destroyed.
     */
    override fun onDestroy() {
        screenRecorder?.stopRecording()
        job.cancel()
        super.onDestroy()
    }
}
