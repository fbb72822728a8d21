/*
 * Drives a reconnect attempt. resumeConnection shows a progress indicator, arms a timeout on a
 * Handler and hands the device to the adapter. Once resetSearch registers it, the adapter reports
 * back through StreamListener; success or failure cancels the timeout, closes the UI and informs
 * ConnectionMaintainer through ReconnectHost. If the timeout fires first, or the indicator's
 * action calls onRetry, stopConnectionAttempt ends the attempt. DialogController calls back into
 * this class through ReconnectUiCallbacks.
 */
package com.fenmeren.xboxStream.connectionmaintainer

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.search.ConnectionException
import com.fenmeren.xboxStream.smartdevice.SmartDeviceItem
import com.fenmeren.xboxStream.smartdevice.SmartDeviceStore
import com.fenmeren.xboxStream.ui.StreamListener
import kotlinx.coroutines.CoroutineScope

class ReconnectController(private val callback: ReconnectHost) : StreamListener,
    ReconnectUiCallbacks {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs it, so the timeout
     * runs there; removeCallbacksAndMessages(null) clears every retry posted to it.
     */
    private val handler = Handler()
    private val dialogController = DialogController(this)

    val connectionSession: SmartDeviceItem?
        get() {
            return SmartDeviceStore.getCurrentItem()
        }

    override fun getOverlay(): ViewGroup? {
        return callback.getOverlay()
    }

    override fun getScope(): CoroutineScope? {
        return callback.getScope()
    }

    override val context: Context? get() {
        return callback.getContext()
    }

    /**
     * Assigned in init, after handler and dialogController exist; scheduleRetry reads it when the
     * post runs, not when it is made.
     */
    private lateinit var connectionRunnable: Runnable

    override fun onMessage(msg: String) {
        dialogController.updateIndicator(msg)
    }

    override fun submitInput(id: Int?, text: String?, flags: Int?) {
        connectionSession?.adapter?.onSubmit(id, text, flags)
    }

    override fun enableClicks() {
        connectionSession?.adapter?.onDismiss()
    }

    override fun cancelReconnect() {
        callback.cancelReconnect()
    }

    override fun onStart() {
    }

    /**
     * A user stop is reported as a failure whose message is "User cancel", so it shares the
     * failure cleanup and dialog.
     */
    override fun onConnectionStopped() {
        onConnectionFailed(ConnectionException(Exception("User cancel")))
    }

    override fun onConnectionFailed(code: ConnectionException?) {
        cancelPending()
        dialogController.closeIndicator()
        callback.showFailure(code?.exception?.message)
    }

    /**
     * The timeout is cleared first, so the scheduled retry cannot stop a connection that has just
     * succeeded.
     */
    override fun onConnected(adapterName: String) {
        cancelPending()
        dialogController.resetUi()
        callback.onConnected()
    }

    override fun onRetry() {
        retryConnection()
    }

    init {
        connectionRunnable = createRunnable()
    }

    fun resumeConnection() {
        val sess = connectionSession ?: return
        // The retry is armed before setDevice. With timeoutMillis 10000, retryConnection runs
        // after 10 s unless onConnected or onConnectionFailed cancels it first.
        scheduleRetry(sess.adapter.timeoutMillis)
        val msg = callback.getContext()?.getString(R.string.reconnecting) ?: "Reconnecting..."
        showMessage(msg)
        sess.adapter.setDevice(sess.device)
    }

    fun showMessage(msg: String) {
        dialogController.showIndicator(msg)
    }

    /**
     * Each call posts another retry; cancelPending removes all of them together.
     */
    fun scheduleRetry(delay: Long) {
        handler.postDelayed({ this.connectionRunnable.run() }, delay)
    }

    fun retryConnection() {
        // Any scheduled retry is dropped so stopConnectionAttempt() is not triggered twice.
        cancelPending()
        connectionSession?.adapter?.stopConnectionAttempt()

    }

    fun cancelPending() {
        handler.removeCallbacksAndMessages(null)
    }

    fun disconnectAdapter() {
        connectionSession?.adapter?.disconnect()
    }

    /**
     * isBusy is checked when the runnable runs, not when it is scheduled.
     */
    private fun createRunnable(): Runnable {
        return Runnable {
            if (!callback.isBusy) {
                retryConnection()
            }
        }
    }
}
