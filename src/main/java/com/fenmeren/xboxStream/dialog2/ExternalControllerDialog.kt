/*
 * Shows a one-time dialog about external controller support. It is sized to three quarters of the
 * screen width over a dimmed background. Its companion decides whether to show it and records that
 * in shared preferences, so callers should ask shouldShowDialog before building one. Back presses
 * and outside touches do not close it. The show-me button passes the dialog to the callback.
 */
package com.fenmeren.xboxStream.dialog2

import android.content.Context
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.capability.AppCapabilities
import com.fenmeren.xboxStream.dialog.BaseDialog
import com.fenmeren.xboxStream.utils.ScreenMetrics

class ExternalControllerDialog(context: Context, val callback: DialogCallback) : BaseDialog(context) {

    companion object DisplayPolicy {

        /** Returns true only the first time an external controller is supported, and remembers that it was shown **/
        fun shouldShowDialog(): Boolean {
            val isShowable = !App.sharedPrefs.getBool("external_controller_dialog_dismissed", false) && AppCapabilities.hasExternalController()
            // The flag is written as soon as the answer is true. A second call then returns false,
            // even if the dialog was never built.
            if (isShowable) App.sharedPrefs.putBool("external_controller_dialog_dismissed", true)
            return isShowable
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_external_controller)
        // For example, a width of 1080 px gives 810; the height wraps its content.
        window!!.setLayout((ScreenMetrics.getScreenWidth() * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        setupWindow()
        bindButtons()
    }

    private fun bindButtons() {
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        findViewById<AppCompatButton>(ViewIds.show_me_btn).setOnClickListener {
            callback.onShowMeClicked(this@ExternalControllerDialog)
        }
    }

    private fun setupWindow() {
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.4f)
        }
    }
}
