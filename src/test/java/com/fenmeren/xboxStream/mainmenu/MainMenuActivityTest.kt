/*
 * Drives the main menu through Robolectric as a user would. Each test builds the activity, idles
 * the main looper until the progress bar is gone, taps rows by their shown text, and then checks
 * which intent was started or which dialog appeared. The helpers chain together: start and resume
 * both end in menuShown, which relies on waitFor, and tap finds a row by name through rowNames.
 * Rating, billing, premium, dialog and interstitial state live in singletons and static fields
 * that outlast a test, so putBack resets them after every test and no test depends on another's
 * leftovers.
 */
package com.fenmeren.xboxStream.mainmenu

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.ads.AdEnforcer
import com.fenmeren.xboxStream.ads.InAppPurchasesManager
import com.fenmeren.xboxStream.dialog.DialogManager
import com.fenmeren.xboxStream.dialog2.ExternalControllerDialog
import com.fenmeren.xboxStream.help.HelpItem
import com.fenmeren.xboxStream.help.helplist.HelpListActivity
import com.fenmeren.xboxStream.help.singlehelp.SingleHelpActivity
import com.fenmeren.xboxStream.log.LogDialog
import com.fenmeren.xboxStream.noads.NoAdsActivity
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuActivity
import com.fenmeren.xboxStream.ratedialog.RateUsDialog
import com.fenmeren.xboxStream.ratedialog.RateUsManager
import com.fenmeren.xboxStream.search.SearchActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainMenuActivityTest {
    /**
     * The Robolectric application, used for string resources and, in one test, to run App.onCreate
     * a second time.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun putBack() {
        // Resets the shared state that tests change, so each test starts with no dialog, no rate
        // dialog marked shown, nothing bought, billing reachable and no premium.
        DialogManager.getInstance().dismissAll()
        RateUsManager.setShown(false)
        BillingClient.purchasedSkus.clear()
        BillingClient.unavailable = false
        AdEnforcer.getInstance.setPremium(false)
        // Passing null to setBoolean works only for a static field, so interShown keeps its value
        // across tests unless it is cleared here; it is made accessible first because it is read
        // through reflection.
        MainMenuActivity::class.java.getDeclaredField("interShown").apply { isAccessible = true }.setBoolean(null, false)
        // Unlike interShown, hasFetchedPurchases is set on the InAppPurchasesManager instance
        // returned by getInstance.
        InAppPurchasesManager::class.java.getDeclaredField("hasFetchedPurchases").apply { isAccessible = true }
            .setBoolean(InAppPurchasesManager.getInstance(), false)
    }

    /** Idles the main looper until cond holds; the ad and purchase state is worked out off the main thread. */
    private fun waitFor(cond: () -> Boolean) {
        // The polling runs in wall-clock time, not looper time: about 10 seconds at most, with a
        // 10 ms sleep between rounds.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Each round runs every task already posted to the main looper, including tasks that
            // other threads posted since the last round.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // The deadline is checked only after cond, so a condition that becomes true in the
            // last round still passes.
            if (System.currentTimeMillis() > deadline) fail("timed out")
            Thread.sleep(10)
        }
    }

    /**
     * The menu counts as shown once the progress bar is GONE; at resume the bar is VISIBLE and the
     * menu card INVISIBLE, as rowsOpenTheirScreensOneTapPerResume checks.
     */
    private fun menuShown(a: MainMenuActivity) = waitFor { a.findViewById<View>(ViewIds.progress_bar).visibility == View.GONE }

    /**
     * setup runs create, start, resume and visible, and the wait then ensures callers always
     * receive a menu that is ready to tap.
     */
    private fun start(): ActivityController<MainMenuActivity> =
        Robolectric.buildActivity(MainMenuActivity::class.java).setup().also { menuShown(it.get()) }

    /**
     * Acts as leaving the menu and coming back: pause then resume replays onResume, and then waits
     * for the menu again.
     */
    private fun resume(c: ActivityController<MainMenuActivity>) = c.pause().resume().also { menuShown(it.get()) }

    /**
     * Only rows the RecyclerView has laid out as children are read, in child order.
     */
    private fun rowNames(a: MainMenuActivity): List<String> {
        val rows = a.findViewById<RecyclerView>(ViewIds.main_menu_rv)
        return (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(ViewIds.list_item_main_menu_name_tv).text.toString()
        }
    }

    private fun tap(a: MainMenuActivity, row: String) {
        // indexOf gives -1 for an unknown name, and getChildAt(-1) returns null, so a misspelt row
        // fails with a NullPointerException.
        a.findViewById<RecyclerView>(ViewIds.main_menu_rv).getChildAt(rowNames(a).indexOf(row)).performClick()
        // Idling lets the click's posted work, such as starting an activity, run before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes the oldest recorded intent, so a second call returns the next
     * intent or null.
     */
    private fun started(a: MainMenuActivity): Intent? = shadowOf(a).nextStartedActivity

    /**
     * getShownDialogs keeps dialogs that were dismissed later, so a count that stays the same
     * means no new dialog of that type was shown.
     */
    private inline fun <reified T> shown() = ShadowDialog.getShownDialogs().filterIsInstance<T>()

    @Test
    fun launcherShowsItsRows() {
        // Unlike start, this idles the looper once and does not wait for the progress bar to go.
        val activity = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Stream", "Options", "No ads", "Help"), rowNames(activity))
    }

    @Test
    fun appStartCountsAndAppliesConfigAndCapabilities() {
        // The count is already 1 because App.onCreate ran when Robolectric created the application
        // for this test.
        assertEquals(1, App.sharedPrefs.getInt("app_startup_count"))
        assertEquals(5L, FirebaseRemoteConfig.getInstance().getLong("rate_us_dialog_pop_every_app_start_interval"))
        for (option in listOf("allow_video_stream", "allow_record", "allow_audio_stream", "allow_controls", "use_external_controller"))
            assertTrue(option, App.sharedPrefs.getBool(option))
        (app as App).onCreate()
        assertEquals(2, App.sharedPrefs.getInt("app_startup_count"))
    }

    @Test
    fun rowsOpenTheirScreensOneTapPerResume() {
        val c = Robolectric.buildActivity(MainMenuActivity::class.java)
        val a = c.get()
        var atResume = listOf<Int>()
        // The observer is added before setup so it sees the views at the moment of ON_RESUME,
        // before the off-thread work reveals the menu.
        a.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) atResume = listOf(ViewIds.progress_bar, ViewIds.main_menu_cv).map { a.findViewById<View>(it).visibility }
        })
        c.setup()
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), atResume) // spinner while the ad and purchase state is worked out
        menuShown(a)
        assertEquals(View.VISIBLE, a.findViewById<View>(ViewIds.main_menu_cv).visibility)
        // first start: no ad is due, so Stream opens the search at once
        val screens = listOf("Stream" to SearchActivity::class, "Options" to OptionsMenuActivity::class,
            "No ads" to NoAdsActivity::class, "Help" to HelpListActivity::class)
        for ((row, screen) in screens) {
            // Within one resume only the first tap starts a screen; the second tap, on Options,
            // must start nothing.
            tap(a, row)
            tap(a, "Options")
            assertEquals(screen.java.name, started(a)!!.component!!.className)
            // A null here shows that the extra Options tap was ignored.
            assertNull(started(a))
            // Resuming allows taps again for the next row.
            resume(c)
        }
    }

    @Test
    fun streamShowsADueInterstitialThenOpensSearch() {
        // A count of 3 on the next start moves the app off the first-start case, where no ad is
        // due.
        App.sharedPrefs.putInt("app_startup_count", 3)
        val c = start()
        val a = c.get()
        // past the startup threshold the enforcer lets 7 in 10 menu visits show the ad
        repeat(30) {
            tap(a, "Stream")
            val straight = started(a)
            resume(c) // back from the ad, or from the search screen
            // When no activity started, the tap showed the interstitial instead, and the search
            // screen must follow once the menu resumes.
            if (straight == null) {
                assertEquals(SearchActivity::class.java.name, started(a)!!.component!!.className)
                return
            }
        }
        fail("no interstitial in 30 visits")
    }

    @Test
    fun purchasedUserSeesCrownAndPaidPage() {
        // The lifetime product ID is added to the billing client's purchase set before start, so
        // the first purchase fetch already finds it.
        BillingClient.purchasedSkus.add(app.getString(R.string.in_app_purchase_no_ads_lifetime))
        val a = start().get()
        val crown = a.findViewById<View>(ViewIds.crown_iv)
        assertEquals(View.VISIBLE, crown.visibility)
        crown.performClick()
        assertEquals(app.getString(R.string.congratulate_user), ShadowToast.getTextOfLatestToast())
        // Advancing the looper clock by 3 seconds lets the crown animation run, moving its
        // rotation off 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNotEquals(0f, crown.rotation)

        tap(a, "No ads")
        // Robolectric records started intents rather than launching them, so NoAdsActivity is
        // built from the recorded intent.
        val noAds = Robolectric.buildActivity(NoAdsActivity::class.java, started(a)).setup().get()
        // Child 1 of the pay flipper is the paid page; child 0 is the pay page that the next test
        // expects.
        waitFor { noAds.findViewById<ViewFlipper>(ViewIds.pay_flipper).displayedChild == 1 }
        assertEquals(app.getString(R.string.no_ads_user_paid), noAds.findViewById<TextView>(ViewIds.no_ads_plea_tv).text.toString())
    }

    @Test
    fun unpaidUserSeesPriceAndPayRunsTheFlowWithoutBuying() {
        val c = start()
        val a = c.get()
        tap(a, "No ads")
        val noAds = Robolectric.buildActivity(NoAdsActivity::class.java, started(a)).setup().get()
        val pay = noAds.findViewById<TextView>(ViewIds.pay_btn)
        // The pay container is filled in after work off the main thread, so the test waits for it
        // before reading the price.
        waitFor { noAds.findViewById<View>(ViewIds.pay_container).visibility == View.VISIBLE }
        assertEquals("Remove ads for \$1.99", pay.text.toString())
        pay.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the flow started (else buy_error is toasted); the stand-in's user cancels it: the pay page stays, no crown
        assertNull(ShadowToast.getLatestToast())
        // The flipper remains on child 0, the pay page.
        assertEquals(0, noAds.findViewById<ViewFlipper>(ViewIds.pay_flipper).displayedChild)
        resume(c)
        // Back in the menu, the crown stays hidden because nothing was bought.
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.crown_iv).visibility)
    }

    @Test
    fun billingOutOfReachShowsBuyErrorAndTheErrorText() {
        // Built without an intent because the billing error does not need the menu.
        val noAds = Robolectric.buildActivity(NoAdsActivity::class.java).setup().get()
        waitFor { noAds.findViewById<View>(ViewIds.pay_container).visibility == View.VISIBLE }
        // Billing is made unreachable only after the page has loaded, so the failure comes from
        // the pay click itself.
        BillingClient.unavailable = true
        noAds.findViewById<View>(ViewIds.pay_btn).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.buy_error), ShadowToast.getTextOfLatestToast())
        // A fresh page built while billing is unreachable must show the error text and hide the
        // pay container.
        val again = Robolectric.buildActivity(NoAdsActivity::class.java).setup().get()
        val plea = again.findViewById<TextView>(ViewIds.no_ads_plea_tv)
        waitFor { plea.text == app.getString(R.string.no_ads_error_with_data) }
        assertEquals(View.GONE, again.findViewById<View>(ViewIds.pay_container).visibility)
    }

    @Test
    fun rateUsEveryFifthStartUntilRated() {
        // The rate dialog is due when the count is a multiple of the interval 5 checked above: 5,
        // 10 and 15 qualify and 6 does not; after rating at 10, the start at 15 must show nothing.
        App.sharedPrefs.putInt("app_startup_count", 5)
        val c = start()
        val a = c.get()
        shown<RateUsDialog>().single().apply { findViewById<View>(ViewIds.no_rate_btn).performClick(); assertFalse(isShowing) }
        fun startAgainAs(count: Int) {
            // Clearing the shown flag leaves the startup count as the only factor when the next
            // resume decides whether to show the dialog.
            RateUsManager.setShown(false)
            App.sharedPrefs.putInt("app_startup_count", count)
            resume(c)
        }
        startAgainAs(6)
        // The count is still 1 at start 6, because no new dialog appeared.
        assertEquals(1, shown<RateUsDialog>().size)
        startAgainAs(10)
        shown<RateUsDialog>().last().apply { findViewById<View>(ViewIds.rate_btn).performClick(); assertFalse(isShowing) }
        assertTrue(App.sharedPrefs.getBool("rate_us_user_rated"))
        // Rating opens the store page for this app's own package.
        assertEquals("market://details?id=${app.packageName}", started(a)!!.dataString)
        startAgainAs(15)
        // The count is still 2 at 15: once the user has rated, the dialog is not shown again.
        assertEquals(2, shown<RateUsDialog>().size)
    }

    @Test
    fun changelogListsNewEntriesOnce() {
        val c = start()
        val log = shown<LogDialog>().single()
        val rows = log.findViewById<RecyclerView>(ViewIds.items_rv)
        val texts = (0 until rows.childCount).map { (rows.getChildAt(it).findViewById<TextView>(ViewIds.title_tv)).text.toString() }
        val res = app.resources
        // The first two rows are the newest key and its value, which are the last entries of the
        // two arrays.
        assertEquals(listOf(res.getStringArray(R.array.log_keys).last(), res.getStringArray(R.array.log_values).last()), texts.take(2))
        log.findViewById<View>(ViewIds.close_btn).performClick()
        assertFalse(log.isShowing)
        resume(c)
        // After closing the dialog and resuming, there is still only one LogDialog: entries
        // already shown are not listed again.
        assertEquals(1, shown<LogDialog>().size)
    }

    @Test
    fun externalControllerIntroOnceShowMeOpensControllerHelp() {
        val c = start()
        val a = c.get()
        val intro = shown<ExternalControllerDialog>().single()
        intro.findViewById<View>(ViewIds.show_me_btn).performClick()
        assertFalse(intro.isShowing)
        val help = started(a)!!
        assertEquals(SingleHelpActivity::class.java.name, help.component!!.className)
        // The intro opens a single help page, with the HelpItem passed as a Serializable extra
        // under single_help.
        assertEquals(app.getString(R.string.help_xbox_one_external_controller_title), (help.getSerializableExtra("single_help") as HelpItem).title)
        resume(c)
        // Resuming does not bring the intro back.
        assertEquals(1, shown<ExternalControllerDialog>().size)
    }
}
