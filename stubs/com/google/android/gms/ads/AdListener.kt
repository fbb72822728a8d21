// Stand-in for the mobile ad service's ad event listener (not served here): every event is a
// no-op until overridden.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLeftApplication() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}
