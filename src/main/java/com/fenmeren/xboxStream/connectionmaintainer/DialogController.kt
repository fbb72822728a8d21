/*
 * Shows the reconnect progress indicator and handles the adapter's user-interaction dialog for
 * ReconnectController, which it reaches only through ReconnectUiCallbacks. The lambda handed to
 * createLoadingDialog switches the title to the cancel text on the main thread and asks the host
 * to retry, which stops the current attempt. Submitted input closes the dialog, shows a checking
 * indicator and forwards the input to the adapter.
 */
package com.fenmeren.xboxStream.connectionmaintainer

import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.userinteraction.UserInteractionDialog
import com.fenmeren.xboxStream.userinteraction.InteractionCallback
import com.fenmeren.xboxStream.dialog.LoadingDialog
import com.fenmeren.xboxStream.utils.DialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogController(private val host: ReconnectUiCallbacks) : InteractionCallback {
    /**
     * Only one indicator is referenced at a time; showIndicator replaces it, and dismissing it
     * leaves the reference in place.
     */
    private var indicator: LoadingDialog? = null
    private var dialog: UserInteractionDialog? = null

    fun showIndicator(msg: String) {
        val ctx = host.context ?: return
        // A previous indicator still shown is closed before the new one replaces it.
        indicator?.dismiss()
        indicator = DialogHelper.createLoadingDialog(ctx, msg) {
            host.getScope()?.launch(Dispatchers.Main) {
                indicator?.setTitle(ctx.getString(R.string.cancel))
                indicator?.clearStatus()
            }
            host.onRetry()
        }
        indicator!!.show()
    }

    fun updateIndicator(msg: String) {
        indicator?.setStatus(msg)
    }

    fun closeIndicator() {
        indicator?.dismiss()
    }

    fun resetUi() {
        dismissIndicator()
        dismissDialog()
    }

    /**
     * The checking indicator is shown before the adapter gets the input, and onDismiss then
     * restores clicks on both the overlay and the adapter.
     */
    override fun onSubmit(id: Int?, text: String?, flags: Int?) {
        dismissDialog()
        val msg = host.context!!.getString(R.string.checking)
        showIndicator(msg)
        host.submitInput(id, text, flags)
        onDismiss()
    }

    /**
     * The overlay stops taking clicks while the interaction dialog is shown, until onDismiss runs.
     */
    override fun onShow() {
        host.getOverlay()?.isClickable = false
    }

    override fun onDismiss() {
        host.getOverlay()?.isClickable = true
        host.enableClicks()
    }

    /**
     * Cancelling goes up to ConnectionMaintainer, which stops the adapter's connection attempt.
     */
    override fun onCancel() {
        host.cancelReconnect()
    }

    fun dismissDialog() {
        dialog?.dismiss()
    }

    fun dismissIndicator() {
       indicator?.dismiss()
    }
}
