/*
 * Rating prompt that cannot be cancelled by back or outside taps, and that forwards its two button
 * taps to a RateUsCallback. It passes itself along, so the callback decides when to dismiss it.
 */
package com.fenmeren.xboxStream.ratedialog

import android.content.Context

import androidx.appcompat.widget.AppCompatButton

import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.dialog.BaseDialog

class RateUsDialog(
    context: Context,
    val callback: RateUsCallback
) : BaseDialog(context, R.style.mostPartScreen) {

    /**
     * The layout must be set before bindButtons, because findViewById looks up the buttons inside
     * it.
     */
    init {
        setContentView(R.layout.dialog_rate_us)
        setupDialog()
        bindButtons()
    }

    private fun setupDialog() {
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    private fun bindButtons() {
        findViewById<AppCompatButton>(ViewIds.rate_btn).setOnClickListener {
            callback.onRateClicked(context, this)
        }

        findViewById<AppCompatButton>(ViewIds.no_rate_btn).setOnClickListener {
            callback.onLaterClicked(this)
        }
    }
}
