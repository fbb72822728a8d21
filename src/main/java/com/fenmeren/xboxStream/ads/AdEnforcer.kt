/*
 * Decides whether interstitial ads may be shown, and loads them, through one lazily created shared
 * instance. Ads are allowed only when three things hold: a flag read from a string resource, a
 * remote-config minimum startup count that the stored startup count has reached, and no premium
 * status. Call readAdsLegalFlag before the checks, or adsLegal keeps its default of true. The
 * suspending methods run checks on the IO dispatcher and loading on the Main dispatcher.
 */
package com.fenmeren.xboxStream.ads

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.random.Random

class AdEnforcer private constructor() {

    private var premium: Boolean = false

    /**
     * With a remote value of 3, a stored count of 2 gives false and a count of 3 gives true.
     */
    private fun hasReachedStartupThreshold() = FirebaseRemoteConfig.getInstance().getLong("min_startup_count_to_allow_ads") <= App.sharedPrefs.getInt("app_startup_count")

    val isInterstitialAllowed: Boolean
        get() = adsLegal && hasReachedStartupThreshold() && !premium

    fun isPremium(): Boolean = premium

    suspend fun isPopInterMainMenuAllowed(skipPop: Boolean): PopupState = withContext(Dispatchers.IO) {
        if (isPremium()) PopupState.USER_IS_PREMIUM
        else if (skipPop) PopupState.POP_IGNORE
        else {
            // nextInt(10) yields 0–9, so 7 of 10 values pass, about 70%.
            val dice = Random.nextInt(10) <= 6
            // When the startup count is exactly 1, the dice roll is skipped.
            val appStarted = App.sharedPrefs.getInt("app_startup_count") == 1
            if (isInterstitialAllowed && (appStarted || dice)) PopupState.POP_OK else PopupState.POP_IGNORE
        }
    }

    suspend fun loadInterstitial(ad: InterstitialAd) {
        withContext(Dispatchers.Main) {
            ad.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Any status other than PURCHASED clears premium; the returned value is the newly stored flag.
     */
    suspend fun refreshPurchaseStatus(code: String): Boolean = withContext(Dispatchers.IO) {
        resetAdState(code)
        val purchaseState = InAppPurchasesManager.getInstance().isProductPurchased(code)
        setPremium(purchaseState == PurchaseStatus.PURCHASED)
        isPremium()
    }

    fun readAdsLegalFlag(activity: Activity) {
        // Any resource text other than exactly "true" disables ads.
        adsLegal = activity.getString(R.string.are_ads_legal) == "true"
        println(adsLegal)
    }

    fun setPremium(isPremium: Boolean) {
        premium = isPremium
    }

    fun resetAdState(s: String?) {

    }

    companion object {
        val getInstance: AdEnforcer by lazy { AdEnforcerHolder.instance }
        /**
         * Kept in the companion, so the value is shared by all callers.
         */
        private var adsLegal = true
    }

    private object AdEnforcerHolder {
        val instance = AdEnforcer()
    }
}
