// Stand-in for the mobile ad service's entry point (not served here): initialising does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
