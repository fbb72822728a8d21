package com.fenmeren.xboxStream.mainmenu

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.InterstitialAd
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ads.AdEnforcer
import com.fenmeren.xboxStream.ads.InterstitialAdFactory
import com.fenmeren.xboxStream.ads.InterstitialAdListener
import com.fenmeren.xboxStream.ads.PopupState
import com.fenmeren.xboxStream.effects.CrownEffect
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.dialog2.DialogCallback
import com.fenmeren.xboxStream.dialog2.ExternalControllerDialog
import com.fenmeren.xboxStream.log.LogDialog
import com.fenmeren.xboxStream.log.LogDialogListener
import com.fenmeren.xboxStream.ratedialog.RateUsManager
import com.fenmeren.xboxStream.utils.ActivityNavigator
import com.fenmeren.xboxStream.utils.setStatusBarColorRes
import com.fenmeren.xboxStream.utils.transparentNavigation
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_main_menu.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main menu activity listing the stream, options, help and no-ads entries
 */
class MainMenuActivity : AppCompatActivity(), MainMenuCallback, CoroutineScope, InterstitialAdListener, LogDialogListener, DialogCallback {

    /**
     * Job for the coroutine of this activity
     */
    private val job = Job()

    /**
     * Adapter for the recycler view displaying the options
     */
    private lateinit var menuAdapter: MainMenuAdapter

    /**
     * Completed by the ad callbacks with whether the interstitial ad can be shown and the ad itself
     */
    private var interAdDeferred: CompletableDeferred<Pair<Boolean, InterstitialAd>>? =
        null

    private var adReady = false //true once an interstitial ad load was started
    private var adShown = false //true after the interstitial ad was shown, reset on resume

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private fun openStreamScreen() {
        ActivityNavigator.openSearch(this)
    }

    /**
     * Shows a simple circular loading while the menu options have not been loaded
     * (inAppPurchases and showing ads are pending)
     */
    private fun showMenuLoading() {
        main_menu_cv.visibility = View.INVISIBLE
        progress_bar.visibility = View.VISIBLE
    }

    private fun resetAndStream() {
        //needs to reset screen to initial state if ad was shown
        adShown = false

        // adShown is cleared first so the next resume rebuilds the menu normally.
        openStreamScreen()
    }


    private fun onStreamOptionClick() {

        launch (Dispatchers.Main){

            // No load was started (premium user, POP_IGNORE, or the ad state still being
            // processed), so the stream opens without waiting on interAdDeferred.
            if(!adReady) {
                openStreamScreen()
                return@launch
            }

            // Suspends until onAdShown completes the deferred with true or onAdFailedToLoad
            // completes it with false; an already completed result is read without suspending.
            val result = if(interAdDeferred!!.isCompleted){
                interAdDeferred!!.getCompleted() // get the result from the Deferred object
            }else{
                interAdDeferred!!.await()
            }


            if (result.first) {
                showInterAd(result.second)
            } else {
                openStreamScreen()
            }
        }

    }

    private fun openHelpScreen() {
        ActivityNavigator.openHelpList(this)
    }

    private fun openNoAdsScreen() {
        ActivityNavigator.openNoAds(this)
    }

    private fun openOptionsScreen() {
        ActivityNavigator.openOptionsMenu(this)
    }

    private fun initAppState() {
        // A null value means no search has run yet, so recreating the activity does not start it
        // again.
        if (App.searchResults == null) {
            //called once
            App.initSearchResults(this)
        }
    }

    /**
     * Sets In App Purchasing and Showing ads according to purchase status
     *
     * Runs async: refreshes the purchase status, then either marks the user as premium
     * (crown icon shown), disables the ad or loads the interstitial ad, and finally shows the menu
     */
    private fun setInAppPurchasesAndAds(){
        // Runs off the main thread; the UI changes go through withContext(Dispatchers.Main) in
        // onPremiumUser, loadInterAd and showMenuContent.
        launch (Dispatchers.Default){

            AdEnforcer.getInstance.readAdsLegalFlag(this@MainMenuActivity)

            AdEnforcer.getInstance.refreshPurchaseStatus(getString(R.string.in_app_purchase_no_ads_lifetime))

            // interShown tells the enforcer whether an interstitial was already shown from this
            // menu in this process.
            val response = AdEnforcer.getInstance.isPopInterMainMenuAllowed(interShown)

            when (response) {
                PopupState.USER_IS_PREMIUM -> onPremiumUser()
                PopupState.POP_IGNORE -> adReady = false
                PopupState.POP_OK -> loadInterAd()
                else -> {
                }
            }

            //show the menu options
            showMenuContent()
        }

    }

    /**
     * Fills up the recycler view with the MainMenuItem values
     */
    private fun setupMenuList(list: ArrayList<MainMenuItem>) {
        main_menu_rv.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@MainMenuActivity)
            //build
            menuAdapter = MainMenuAdapter(this@MainMenuActivity, list)
            adapter = menuAdapter
        }
    }

    private fun buildMenuItems() {
        val arrMainMenuItem = MainMenuItem.values()
        val list = ArrayList<MainMenuItem>()
        list.addAll(arrMainMenuItem)

        //handle ad legal strings
        val isLegal = getString(com.fenmeren.xboxStream.R.string.are_ads_legal)
        // Only the exact string "false" removes the entry; any other value keeps NO_ADS.
        if(isLegal == "false"){
            list.remove(MainMenuItem.NO_ADS)
        }

        setupMenuList(list)
    }

    private fun showInterAd(ad: InterstitialAd) {
        // Makes the next onResume open the stream screen instead of the menu.
        adShown = true //set false from resume, after user is back from the ad
        interShown = true

        ad.show()
    }

    override fun onMenuItemSelected(type: MainMenuItem) {

        if(clickLocked){ //when clickLocked is true, resume has not been executed yet
            return
        }

        // Locked before handling, so repeated taps are ignored until onResume unlocks it.
        clickLocked = true

        when (type) {
            MainMenuItem.STREAM -> onStreamOptionClick() //show interstitial then follow thru to streaming
            MainMenuItem.OPTIONS -> openOptionsScreen()
            MainMenuItem.HELP -> openHelpScreen()
            MainMenuItem.NO_ADS -> openNoAdsScreen()
            else -> {
            }
        }
    }

    //////////////////////////////////////ADS INTERSTITIAL MANAGER///////////////////////////////////////////////

    /**
     * Interstitial ads load when they are about to be shown, because they do expire in a short time
     */
    suspend fun loadInterAd(){
        withContext(Dispatchers.Main){

            //an ad load has already completed
            if(interAdDeferred?.isCompleted == true){
                return@withContext
            }

            // Assigned before the load starts because the ad callbacks complete this deferred
            // through a non-null assertion.
            interAdDeferred = CompletableDeferred()

            val ad = InterstitialAdFactory.createInterstitialAd(
                this@MainMenuActivity,
                this@MainMenuActivity,
                R.string.admob_menu_click_on_stream_inter
            )
            AdEnforcer.getInstance.loadInterstitial(ad)
            // Set only after interAdDeferred is assigned, so the non-null assertions in
            // onStreamOptionClick hold whenever adReady is true.
            adReady = true
        }
    }

    ////////////////////////////////////////@CALLBACKS UI THREAD /////////////////////////////////////////////////////////////
    //@ Guaranteed to be in UI thread after suspend calls
    /**
     * Invoked at the end of the ad state processing
     * Shows the menu options
     */
    suspend fun showMenuContent() {
        withContext(Dispatchers.Main) { //FIXME: HERE IS USED MAIN THREAD EXPLICITLY
            main_menu_cv.visibility = View.VISIBLE
            progress_bar.visibility = View.GONE
        }
    }

    suspend fun onPremiumUser(){
        withContext(Dispatchers.Main) { //FIXME: HERE IS USED MAIN THREAD EXPLICITLY
            adReady = false
            crown_iv.visibility = View.VISIBLE
        }
    }

    override fun onAdLoaded(interAd: InterstitialAd) {
        super.onAdLoaded(interAd)
    }

    override fun onAdImpression(interAd: InterstitialAd) {
        super.onAdImpression(interAd)
    }

    override fun onAdClicked(interAd: InterstitialAd) {
        super.onAdClicked(interAd)
    }

    override fun onAdFailedToLoad(interAd: InterstitialAd, errorCode: Int) {
        interAdDeferred!!.complete(Pair(false, interAd))
        super.onAdFailedToLoad(interAd, errorCode)
    }

    override fun onAdDismissed(interAd: InterstitialAd) {
        super.onAdDismissed(interAd)
    }

    override fun onAdShown(interAd: InterstitialAd) {
        interAdDeferred!!.complete(Pair(true, interAd))
        super.onAdShown(interAd)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)
        setStatusBarColorRes(window, android.R.color.black)
        transparentNavigation(window)

        buildMenuItems()

        initAppState()
    }

    fun onCrownClick(view: View) {
        CrownEffect.animateCrown(this, papa_view.id, view)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job also cancels any coroutine still waiting on the ad deferred.
        job.cancel()
    }

    /**
     * Prevents menu item clicks from being handled more than once until the activity resumes again
     */
    private var clickLocked = false

    companion object {
        /**
         * Lives in the companion object, so it stays set across recreated instances of this
         * activity for the whole process.
         */
        private var interShown = false
    }

    override fun onResume() {

        clickLocked = false

        // Coming back from the ad goes straight to the stream screen and skips the menu loading,
        // ad state refresh and dialogs below.
        if(adShown){ //user is back from the interstitial ad
            resetAndStream()
            super.onResume()
            return
        }

        // Hidden on each normal resume; onPremiumUser shows it again if the purchase is still
        // active.
        CrownEffect.resetCrown(crown_iv)

        // The menu stays hidden until showMenuContent runs at the end of setInAppPurchasesAndAds.
        showMenuLoading()

        setInAppPurchasesAndAds()
        RateUsManager.showIfEligible(this)

        if(LogDialog.hasNewEntries(this)){
            LogDialog(this,this).show()
        }

        if(ExternalControllerDialog.shouldShowDialog()){
            ExternalControllerDialog(this,this).show()
        }

        super.onResume()
    }

    override fun onShowMeClicked(dialog: ExternalControllerDialog) {

        dialog.dismiss()

        // Requires App.searchResults to be non-null and its device list to be non-empty; only the
        // first device is used.
        val (_,devices) = App.searchResults!!
        val dc : DeviceController = devices[0] //only first available
        val itemPad = dc.createControllerHelp(this)!!
        ActivityNavigator.openSingleHelp(this,itemPad)
    }

    override fun onDismissed() {

    }


}
