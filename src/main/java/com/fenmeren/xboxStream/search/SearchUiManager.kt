/*
 * Drives the search screen's views and dialogs for a SearchUiHost, which supplies every view, the
 * activity and a coroutine scope. A ViewFlipper switches between a searching indicator (child 0)
 * and a refresh icon (child 1), whose clickability and image follow the enabled flag. Each dialog
 * is kept in one field that a new show overwrites and a dismiss resets to null. Interaction dialog
 * events pass through here, toggling the list's clickability before being forwarded to the host.
 */
package com.fenmeren.xboxStream.search

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.device.Device
import com.fenmeren.xboxStream.device.ManualDevice
import com.fenmeren.xboxStream.userinteraction.InteractionCallback
import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle
import com.fenmeren.xboxStream.userinteraction.UserInteractionDialog
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.dialog.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchUiManager(private val callback: SearchUiHost) : InteractionCallback {

    /**
     * Set by showInteractionDialog and cleared by dismissInteractionDialog; null means no
     * interaction dialog is tracked.
     */
    private var interactionDialog: UserInteractionDialog? = null
    /**
     * Set by showLoadingDialog; the helpers below use safe calls, so they do nothing while it is
     * null.
     */
    private var statusDialog: LoadingDialog? = null

    /**
     *  Updates refresh button state and
     *  checks searching State.
     *  States:
     *      - enabled = clickable, with refresh icon
     *      - disabled = not clickable, with disabled refresh icon
     *      - searching = first child of the flipper shown
     **/
    private fun updateRefreshState(enabled: Boolean, loading: Boolean) {
        // Child 1 must be an ImageView, because the casts below assume it.
        if (!loading) {
            // Show Refresh Button
            callback.searchFlipper.displayedChild = 1

            // Set Refresh Enabled/disabled
            callback.searchFlipper.currentView.isClickable = enabled

            // Set Refresh Icon style
            if (enabled) {
                (callback.searchFlipper.currentView as ImageView)
                    .setImageResource(R.drawable.ic_refresh)
            } else {
                (callback.searchFlipper.currentView as ImageView)
                    .setImageResource(R.drawable.ic_refresh_disabled)
            }

        } else  // Show searching screen
            callback.searchFlipper.displayedChild = 0
    }

    /**
     * Utility
     */
    private fun isProgressIndeterminate(): Boolean {
        // onWifiConnected treats an indeterminate bar as a search in progress.
        return callback.progressBar.isIndeterminate
    }

    /**
     * UI Actions
     **/

    private fun cancelConnectionAttempt() {
        // The dialog stays open with the new title. The host's onCancelled runs later on the main
        // dispatcher, not inside this cancel handler.
        setDialogTitle("Canceling...")
        cancelStatusDialog()
        callback.coroutineScope.launch(Dispatchers.Main) {
            callback.onCancelled()
        }
    }

    /**
     * Dismisses the loading dialog and resets its field to null.
     */
    fun hideConnectionDialog() = dismissStatusDialog()

    fun showNoNetwork(noNetworkString: String) {
        updateRefreshState(false, false)
        setNetworkName(noNetworkString)
    }

    fun showSearchingState() {
        updateRefreshState(false, true)
        setProgressVisible(true)
    }

    /**
     * Shows the stored loading dialog; nothing appears if showLoadingDialog has not created one.
     */
    fun showStatusDialog() {
        updateRefreshState(false, false)
        statusDialog?.show()
    }

    /**
     * Always enables the refresh icon; isVisible only controls the progress container.
     */
    fun showRefreshButton(isVisible: Boolean) {
        updateRefreshState(true, false)
        setProgressVisible(isVisible)
    }

    fun showInteractionDialog(interactionsBundle: UserInteractionBundle) {
        // This manager is passed as the dialog's InteractionCallback, so its onShow, onDismiss and
        // onSubmit come back here.
        interactionDialog = UserInteractionDialog(
            callback.activity,
            this,
            interactionsBundle
        )
        interactionDialog?.show()
    }

    fun showLoadingDialog(msg: String) {
        // The trailing lambda runs when the user cancels, routing through cancelConnectionAttempt
        // to the host.
        statusDialog = DialogHelper.createLoadingDialog(callback.activity, msg) {
            println("in cancel!")
            cancelConnectionAttempt()
        }
        statusDialog!!.show()
    }

    fun setProgressVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        callback.progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setDialogMessage(msg: String) = statusDialog?.setStatus(msg)

    fun setDialogTitle(title: String) = statusDialog?.setTitle(title)

    fun setNetworkName(s: String?) {
        // A null name falls back to the literal "Network".
        val nw = s ?: "Network"
        callback.networkNameView.text = nw
    }

    /**--------------------------------------
     * InteractionCallback Overrides
     ---------------------------------------- **/

    override fun onSubmit(id: Int?, text: String?, code: Int?) {

        // The order matters. The dialog is closed first, which calls onDismiss and makes the
        // list clickable again, then the submission is forwarded.
        dismissInteractionDialog()

        callback.onSubmit(id, text, code)

    }

    override fun onDismiss() {
        // Re-enables list clicks that onShow turned off while the dialog was up.
        callback.listContainer.isClickable = true

        callback.onDismiss()
    }

    override fun onShow() {
        // Blocks taps on the list while an interaction dialog is showing.
        callback.listContainer.isClickable = false

        callback.onShow()
    }

    override fun onCancel() {
        callback.onCancel()
    }

    fun startSearchWithLastDevice(lastUsedDevice: String) {
        // Update UI
        showSearchingState()
        showLoadingDialog("Searching...")
    }

    fun dismissInteractionDialog() {
        // Clearing the field makes a second call a no-op.
        interactionDialog?.dismiss()
        interactionDialog = null
    }

    /**
     * Clears the status text but leaves the dialog open and stored.
     */
    fun cancelStatusDialog() = statusDialog?.clearStatus()

    fun dismissStatusDialog() {
        statusDialog?.dismiss()
        statusDialog = null
    }

    fun updateNetworkName(s: String?) {
        setNetworkName(s)
    }

    fun onWifiConnected(wifiName: String) {
        setNetworkName(wifiName)
        // Show refresh icon
        updateRefreshState(true, false)
        // When not searching
        if (!isProgressIndeterminate())
            updateRefreshState(true, false)
    }

    fun onConnectionAttemptFailed(
        error: String?,
        allAdaptersFailed: Boolean,
        noDevicesListed: Boolean,
        showError: Boolean
    ) {
        val toastMessage = "Connection attempt failed"
        // Example: error = null gives msg = "Connection attempt failed".
        val msg = error ?: toastMessage
        // Only failures with allAdaptersFailed set change the UI. The toast shows only when
        // showError is true, and the progress stays visible only if noDevicesListed is true.
        if (allAdaptersFailed) {
            if (showError) {
                DialogHelper.showToast(callback.activity, msg, true)
            }
            //dismiss status dialog
            dismissStatusDialog()
            // Re-enables refresh; noDevicesListed = true keeps the progress container visible,
            // false hides it.
            showRefreshButton(noDevicesListed)
        }
    }

    /**
     * Unlike dismissStatusDialog, this keeps the field set, so later setDialogMessage or
     * showStatusDialog calls still reach this dialog.
     */
    fun closeConnectionDialog() = statusDialog?.dismiss()

    fun showInstructions(context: Context) {
        animateInstructions(context)
    }

    private fun setInstructionText(context: Context) {
        val wifiText = context.getString(R.string.connected_to_same_wifi)
        // The parts are joined with single spaces and a trailing space, and the prefix's length
        // marks where bolding starts.
        val prefix = context.getString(R.string.must_be_turned_1) + " " +
                context.getString(R.string.device_name) + " " +
                context.getString(R.string.must_be_turned_2) + " "
        // Example: a 20-character prefix and a 10-character wifiText give a bold span over indices
        // 20 to 30, covering only the wifi sentence.
        val text = SpannableString(prefix + wifiText)
        // Bold the wifi requirement part
        text.setSpan(StyleSpan(Typeface.BOLD), prefix.length, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        callback.instructionText.text = text
    }

    /**
     * Releases only the loading dialog; the interaction dialog is closed through
     * dismissInteractionDialog.
     */
    fun releaseDialogs() = dismissStatusDialog()

    private fun animateInstructions(context: Context) {
        callback.searchFlipper.run {
            // Later displayedChild changes slide the new child in from the left and the old one
            // out to the right.
            setInAnimation(callback.activity, android.R.anim.slide_in_left)
            setOutAnimation(callback.activity, android.R.anim.slide_out_right)
        }
        setInstructionText(context)
    }

    fun onDeviceChanged(device: Device) {
        // A ManualDevice leaves progress visibility unchanged; any other device hides the progress
        // container.
        when (device) {
            is ManualDevice -> {}
            else -> setProgressVisible(false)
        }
    }

}
