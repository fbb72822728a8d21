/*
 * Shows an interstitial ad again and again, with a delay between pops. The ad is created with this
 * handler as its own listener, so SDK events come back here. A successful show path ends in
 * onAdShown, which resets the failure count and calls scheduleNextAd. That picks a delay, either
 * one saved in shared prefs or one worked out from a fixed popTime or remote config, and then
 * posts popRunnable on a main-thread Handler. cancelScheduled saves the remaining time so a later
 * schedule can resume from it.
 */
package com.fenmeren.xboxStream.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenmeren.xboxStream.App
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared prefs key for the remaining milliseconds until the next pop; -1 means nothing is saved.
 */
private const val ADS_INTER_MILLIS_LEFT_TO_POP_KEY = "ads_inter_millis_left_to_pop"

class RecurringInterstitialAdHandler(
    context: Context, coroutineScope: CoroutineScope,
    private val interstitialAdObj: InterstitialAdObj,
    private val isPopInterLegal: () -> Boolean, //checks whether popup can be shown
    private val listener: InterstitialAdListener? = null,
    private val maxRetries: Int = 5
) : InterstitialAdListener {
    private var interstitialAd: InterstitialAd? = null
    /**
     * Written on Dispatchers.Default in scheduleNextAd, and read by saveMillisLeftToPop on
     * whichever thread calls cancelScheduled.
     */
    @Volatile private var popAtMillis = 0L
    /**
     * Goes up on each failed load and back to 0 in onAdShown; once it reaches maxRetries,
     * tryShowAd gives up.
     */
    private var failedLoadCount = 0
    private var adLoaded = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held weakly, so once the scope has been collected, loadAd and scheduleNextAd quietly do
     * nothing.
     */
    private val scopeRef = WeakReference(coroutineScope)

    init {
        initInterstitialAd(context, this)
    }

    fun showAd() {
        tryShowAd()
    }

    // a fixed popTime and remote config values are in seconds, result is in milliseconds
    private fun computeRepeatDelay(): Long{
        // A fixed popTime is used as given; else the larger of the two remote config values. For
        // example, min 30 and max 60 give 60 * 1000 = 60000 ms.
        return (interstitialAdObj.popTime ?: FirebaseRemoteConfig.getInstance().getLong(interstitialAdObj.minPopTimeRCKey!!)
                .coerceAtLeast(FirebaseRemoteConfig.getInstance().getLong(interstitialAdObj.maxPopTimeRCKey!!))) * 1000
    }

    private fun initInterstitialAd(context: Context, listener: InterstitialAdListener?){
        if (listener!= null){
            interstitialAd = InterstitialAdFactory.createInterstitialAd(
                context,
                listener,
                adUnitIdRes = (this.interstitialAdObj.adUnitIdRes)
            )
        }
    }

    /**
     * A saved value is used only once: reading it writes -1 back. For example, if 12000 is stored,
     * the call returns 12000 and leaves -1 behind.
     */
    private fun readMillisLeftToPop(): Long{
        return App.sharedPrefs.getLong(ADS_INTER_MILLIS_LEFT_TO_POP_KEY, -1L).also{
            if (it != -1L){
                App.sharedPrefs.putLong(ADS_INTER_MILLIS_LEFT_TO_POP_KEY, -1L)
            }
        }
    }

    /**
     * Runs on the main looper when the delay ends. Nothing here posts the runnable again, so the
     * next pop depends on onAdShown scheduling it.
     */
    private val popRunnable = object : Runnable{
        override fun run() {
            if (!isPopInterLegal() ||interstitialAd == null){
                return
            }

            if (interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
            }else{
                loadAd()
            }
        }
    }


    private fun loadAd(){
        // This launches on Main even when called from an SDK callback; if the scope is gone, no
        // load is requested.
        scopeRef.get()?.launch(Dispatchers.Main){
            // Reaching max retries only prints a warning here; the load still goes ahead.
            if (hasReachedMaxRetries()){
                println(
                    "${javaClass.simpleName}::" +
                            "WARNING: asked to load another ad even though max retries reached"
                )
            }
            AdEnforcer.getInstance.loadInterstitial(interstitialAd!!)
        }
    }

    private fun tryShowAd(){
        // Both the global AdEnforcer switch and the retry limit must allow it, or the call returns
        // without loading.
        if (!(AdEnforcer.getInstance.isInterstitialAllowed)|| hasReachedMaxRetries()){
            println("${RecurringInterstitialAdHandler::class.java.simpleName}::" +
                    "INFO: ad not loaded -> failed too many times (max reached)")
            return
        }
        if (interstitialAd!!.isLoaded) {
            // An ad that is already loaded goes straight to onAdShown, which schedules the next
            // pop.
            onAdShown(interstitialAd!!)
        }else{
            loadAd()
        }
    }

    private fun hasReachedMaxRetries(): Boolean {
        return failedLoadCount >= maxRetries
    }

    private fun scheduleNextAd(){
        scopeRef.get()?.launch(Dispatchers.Default){
            // For example, with nothing saved and popTime 45, the delay is 45000 ms and
            // popAtMillis becomes now + 45000.
            var repeatDelay = readMillisLeftToPop()
            if (repeatDelay == -1L) repeatDelay = computeRepeatDelay()
            popAtMillis = System.currentTimeMillis() + repeatDelay
            scheduleRunnable(repeatDelay)
        }
    }

    private fun saveMillisLeftToPop(millisLeft: Long? =null){
        var leftToPop = millisLeft
        if (leftToPop == null){
            // Clamped so that an overdue pop is saved as 0, not as a negative delay; a pop due
            // 5000 ms ago saves 0.
            leftToPop = (popAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        }
        App.sharedPrefs.putLong(
            ADS_INTER_MILLIS_LEFT_TO_POP_KEY,
            leftToPop
        )
    }

    private suspend fun scheduleRunnable(delayMillis: Long)
    = withContext(Dispatchers.Main){
        // The Handler is bound to the main looper, so popRunnable always runs on the main thread.
        handler.postDelayed(popRunnable, delayMillis)
    }

    fun cancelScheduled(){
        // When adLoaded is set, the full repeat delay is saved; otherwise the time left until
        // popAtMillis is saved.
        if (adLoaded){
            saveMillisLeftToPop(computeRepeatDelay())
            // Passing null removes every pending post on this handler, popRunnable included.
            handler.removeCallbacksAndMessages(null)
        }
        else{
            saveMillisLeftToPop(null)
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onAdLoaded(interAd: InterstitialAd) {
        super.onAdLoaded(interAd)
    }

    override fun onAdClicked(interAd: InterstitialAd) {
        adLoaded = true
        listener?.onAdClicked(interAd)
        super.onAdClicked(interAd)
    }

    override fun onAdImpression(interAd: InterstitialAd) {
        super.onAdImpression(interAd)
    }

    override fun onAdFailedToLoad(interAd: InterstitialAd, errorCode: Int) {
        adLoaded = false
        // For example, with maxRetries 5, failures 1 to 4 reload at once without telling the
        // listener, and the fifth stops loading and passes the error on.
        failedLoadCount++
        if (hasReachedMaxRetries()){
            println("${RecurringInterstitialAdHandler::class.java.simpleName}::" +
                    "INFO: max tries of load reached. Stopping ad requests to load")
            listener?.onAdFailedToLoad(interAd, errorCode)
            return
        }
        loadAd()
        super.onAdFailedToLoad(interAd, errorCode)
    }

    override fun onAdDismissed(interAd: InterstitialAd) {
        adLoaded = false
        listener?.onAdDismissed(interAd)
        super.onAdDismissed(interAd)
    }

    override fun onAdShown(interAd: InterstitialAd) {
        // Clearing the failure count first lets tryShowAd work again after earlier failures.
        failedLoadCount = 0
        scheduleNextAd()
        listener?.onAdShown(interAd)
        super.onAdShown(interAd)
    }
}
