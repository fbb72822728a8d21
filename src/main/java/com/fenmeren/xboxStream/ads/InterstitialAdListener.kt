/*
 * Callbacks for interstitial ad events; each method has an empty default body, so implementers
 * override only what they need.
 */
package com.fenmeren.xboxStream.ads

import com.google.android.gms.ads.InterstitialAd

interface InterstitialAdListener {

    fun onAdLoaded(interAd: InterstitialAd) {}

    fun onAdClicked(interAd: InterstitialAd) {}

    fun onAdFailedToLoad(interAd: InterstitialAd, err: Int) {}

    fun onAdDismissed(interAd: InterstitialAd) {}

    fun onAdShown(interAd: InterstitialAd) {}

    fun onAdImpression(interAd: InterstitialAd) {}
}
