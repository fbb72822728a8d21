/*
 * Builds a Google Mobile Ads InterstitialAd whose ad unit id comes from a string resource, and
 * attaches an AdListener that passes SDK events on to an InterstitialAdListener together with the
 * ad. The factory only creates and wires the ad; loading and showing are left to the caller.
 */
package com.fenmeren.xboxStream.ads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd

class InterstitialAdFactory {
    companion object Factory{
        private fun setListener(interAd: InterstitialAd, listener: InterstitialAdListener?,
                callback: ((InterstitialAd)->Unit)? = null){
            // Assigning adListener replaces any listener already set on this ad.
            interAd.adListener = DelegatingAdListener(callback, interAd, listener)
        }

        /**
         * Each SDK callback is turned into one call on the optional listener, with the ad passed
         * along; a null listener makes every callback a no-op.
         */
        private class DelegatingAdListener(
            private val callback: ((InterstitialAd) -> Unit)?,
            private val ad: InterstitialAd,
            private val listener: InterstitialAdListener?
        ) : AdListener() {
            override fun onAdClicked() {
                listener?.onAdImpression(ad)
            }

            override fun onAdClosed() {
                listener?.onAdDismissed(ad)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                println("ADS::INFO::Ad failed to load!")
                listener?.onAdFailedToLoad(ad, errorCode)
            }
            override fun onAdLeftApplication() {
                listener?.onAdLoaded(ad)
            }
            override fun onAdLoaded() {
                // The callback runs before the listener is told, so the caller sees the ad first.
                callback?.invoke(ad)
                listener?.onAdShown(ad)
            }
            override fun onAdOpened() {
                listener?.onAdClicked(ad)
            }
        }

        fun createInterstitialAd(context: Context, listener: InterstitialAdListener?, adUnitIdRes: Int): InterstitialAd{
            val interAd = InterstitialAd(context)
            interAd.adUnitId = context.getString(adUnitIdRes)
            // With a null listener the ad gets no AdListener at all, so its events go nowhere.
            listener?.let{setListener(interAd, listener)}
            return interAd
        }
    }
}
