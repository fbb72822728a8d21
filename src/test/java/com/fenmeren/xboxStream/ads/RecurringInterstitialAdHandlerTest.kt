/*
 * Checks that the recurring interstitial handler schedules each next ad on the main looper, with a
 * delay taken either from two remote config keys or from a fixed pop time. Each test sets a
 * startup count of 3 and marks the user as not premium, builds the handler on a MainScope and
 * calls showAd. It then reads the delay of the next main-looper task through nextPopIn and moves
 * the looper clock to that delay. The scope is cancelled at the end so the recurring schedule
 * stops with the test.
 */
package com.fenmeren.xboxStream.ads

import android.os.Looper
import android.os.SystemClock
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.google.android.gms.ads.InterstitialAd
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecurringInterstitialAdHandlerTest {
    @Test
    fun unpaidUserGetsAnAdAfterTheLargerRemoteConfigValue() {
        // The startup count and premium flag are global state the handler can read, so both are
        // set before it is built and each run starts from the same ad state.
        App.sharedPrefs.putInt("app_startup_count", 3)
        AdEnforcer.getInstance.setPremium(false)
        val scope = MainScope()
        var shown = 0
        // As the stream screen builds it; the listener hears the ad opening.
        val handler = RecurringInterstitialAdHandler(RuntimeEnvironment.getApplication(), scope,
            InterstitialAdObj(R.string.admob_stream_activity_inter_ad, minPopTimeRCKey = "xbox_one_stream_activity_interstitial_min_sec",
                maxPopTimeRCKey = "xbox_one_stream_activity_interstitial_max_sec"), { true },
            object : InterstitialAdListener { override fun onAdClicked(interAd: InterstitialAd) { shown++ } })
        // Two rounds show that the schedule repeats: shown is 1 after round 1 and 2 after round 2,
        // and each round again asks for a 300000 ms delay.
        for (round in 1..2) {
            // The stream screen asks on each resume, also when the ad's own screen closes.
            handler.showAd()
            val delay = nextPopIn()
            // Remote config gives min 120 and max 300 s: the larger one.
            assertEquals(300_000L, delay)
            // Stopping 1 ms short of the delay must leave the count unchanged, and the one extra
            // millisecond fires the pop, so the delay is exact and not just a lower bound.
            looper.idleFor(Duration.ofMillis(delay - 1))
            assertEquals(round - 1, shown)
            looper.idleFor(Duration.ofMillis(1))
            assertEquals(round, shown)
        }
        // Cancelling the scope ends the handler's coroutines, so the repeating schedule does not
        // run on after the test.
        scope.cancel()
    }

    /**
     * Robolectric's main looper only moves its clock through idle and idleFor, which lets the
     * tests step exactly to a scheduled pop.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /** The next pop is scheduled from a background dispatcher: waits for it, returns its delay. */
    private fun nextPopIn(): Long {
        // The loop polls for up to 5 s (5_000_000_000 ns). While the next task time is not yet in
        // the future, idle runs the due tasks and the sleep gives the background dispatcher time
        // to post.
        val until = System.nanoTime() + 5_000_000_000
        while (looper.nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis() && System.nanoTime() < until) {
            looper.idle()
            Thread.sleep(5)
        }
        // The delay is measured on the shadow clock: for example, a task at uptime 300100 read at
        // uptime 100 gives 300000.
        return looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
    }

    @Test
    fun aFixedPopTimeIsUsedWithoutRemoteConfigKeys() {
        App.sharedPrefs.putInt("app_startup_count", 3)
        AdEnforcer.getInstance.setPremium(false)
        val scope = MainScope()
        RecurringInterstitialAdHandler(RuntimeEnvironment.getApplication(), scope,
            InterstitialAdObj(R.string.admob_stream_activity_inter_ad, popTime = 60), { true }).showAd()
        // With popTime 60 and no remote config keys, the delay is 60 s, which is 60000 ms.
        assertEquals(60_000L, nextPopIn())
        scope.cancel()
    }
}
