/*
 * Sets the app up once per process, in a fixed order inside onCreate. Preferences come first
 * because recordStartup reads and writes sharedPrefs, a lateinit that throws if it is used before
 * initSharedPrefs assigns it. Remote config, the startup counter, ads and purchase tracking
 * follow. The companion object holds process-wide state: the preferences wrapper, search adapters
 * that stay null until initSearchResults builds them, and cast settings.
 */
package com.fenmeren.xboxStream

import android.app.Application
import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.fenmeren.xboxStream.ads.InAppPurchasesManager
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.discovery.TimedSearch
import com.fenmeren.xboxStream.capability.AppCapabilities
import com.fenmeren.xboxStream.search.SearchAdapters
import com.fenmeren.xboxStream.smartdevice.SmartDeviceItem
import com.fenmeren.xboxStream.storage.Preferences

class App : Application() {
  override fun onCreate() {
    super.onCreate()

    initSharedPrefs()

    initRemoteConfig()

    recordStartup()

    initAds()

    initTracking()

  }

  private fun recordStartup() {
    // The count is read before applyToOptions runs and written back only afterwards, so a stored 4
    // becomes 5.
    var count = sharedPrefs.getInt("app_startup_count")

    AppCapabilities.applyToOptions(this)

    count++
    sharedPrefs.putInt("app_startup_count", count)
  }

  private fun initAds() {
    MobileAds.initialize(this)
  }

  private fun initTracking() {
    val tracker = InAppPurchasesManager.getInstance()
    tracker.initialize(this)
  }

  private fun initRemoteConfig() {
    val remoteConfig = FirebaseRemoteConfig.getInstance()
    val configSettings = FirebaseRemoteConfigSettings.Builder()
      .setMinimumFetchIntervalInSeconds(15 * 60)
      .build()

    remoteConfig.setConfigSettingsAsync(configSettings)
    remoteConfig.setDefaultsAsync(com.fenmeren.xboxStream.R.xml.remote_config_defaults)
    // The returned Task is not awaited, so startup goes on before any fetched values are active.
    remoteConfig.fetchAndActivate()
  }

  private fun initSharedPrefs() {
    val prefs = getSharedPreferences("app_shared_prefs1.0", Context.MODE_PRIVATE)
    sharedPrefs = Preferences(prefs)
  }

  companion object {
    lateinit var sharedPrefs: Preferences

    /**
     * This stays null until initSearchResults runs, so readers must handle null.
     */
    var searchResults: Pair<ArrayList<TimedSearch>, ArrayList<DeviceController>>? = null

    var castSettings: SmartDeviceItem? = null

    fun initSearchResults(ctx: Context) {
      searchResults = SearchAdapters.createAdapters(ctx)
    }
  }
}
