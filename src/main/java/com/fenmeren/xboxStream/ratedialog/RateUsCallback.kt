/*
 * Callback pair a RateUsDialog invokes from its rate and later buttons.
 */
package com.fenmeren.xboxStream.ratedialog

import android.content.Context

interface RateUsCallback {
    fun onRateClicked(context: Context, rateUsDialog: RateUsDialog)
    fun onLaterClicked(rateUsDialog: RateUsDialog)
}
