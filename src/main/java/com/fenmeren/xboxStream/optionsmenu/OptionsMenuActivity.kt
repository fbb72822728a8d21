/*
 * Shows the settings list and turns the user's edits into stored preferences. loadOptions merges
 * the built-in stream options with items from App.searchResults, drops the groups the device
 * lacks, sorts the result and hands it to an OptionsAdapter that calls back into this activity.
 * Most switches and value changes go straight to shared preferences. The record switch (id 6)
 * instead starts a permission chain, storage first and then audio, and allow_record becomes true
 * only once both are granted. Each permission result either re-enters that chain or shows a toast
 * on denial.
 */
package com.fenmeren.xboxStream.optionsmenu

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.capability.AppCapabilities
import com.fenmeren.xboxStream.utils.ActivityNavigator
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.utils.setStatusBarColorRes
import com.fenmeren.xboxStream.utils.transparentNavigation

class OptionsMenuActivity : AppCompatActivity(), OptionsCallback {
    /**
     * Assigned in setupOptionsList during onCreate. onDestroy and the permission handlers assume
     * it is already set.
     */
    private lateinit var listAdapter: OptionsAdapter

    /**
     * Looks the view up by id on every call.
     */
    override fun getRecyclerView(): RecyclerView
        = findViewById(ViewIds.items_rv)

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options_menu)
        window.setStatusBarColorRes(android.R.color.black)
        window.transparentNavigation()
        loadOptions()
    }

    /**
     * Turning the switch on stores nothing yet; the value is written only at the end of
     * requestRecordPermissions. Turning it off is stored at once.
     */
    private fun updateRecordPermission(isChecked: Boolean) {
        if (isChecked) {
            requestRecordPermissions()
        } else {
            OptionsMenuItems.setBoolOption("allow_record", isChecked)
        }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy so the adapter can release its bound views while the
        // activity still exists.
        listAdapter.clearBoundViews()
        super.onDestroy()
    }

    private fun handleAudioPermissionResult(grantResult: Int) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            println("audio record permission ok!")
            requestRecordPermissions()
        } else {
            DialogHelper.showToast(this, getString(R.string.error_msg_permission_audio_record), true)
            // On denial allow_record was never set to true. Rebinding every row redraws the
            // switch.
            listAdapter.notifyDataSetChanged()
        }
    }

    private fun handleStoragePermissionResult(grantResult: Int) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            requestRecordPermissions()
        } else {
            DialogHelper.showToast(this, getString(R.string.error_msg_permission_write), true)
            listAdapter.notifyDataSetChanged()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request delivers empty arrays
        if (permissions.isEmpty() || grantResults.isEmpty()) return
        // Each request carries exactly one permission, so only the first entry is checked. Results
        // are routed by permission name, and the request codes 100 and 102 are not consulted.
        when(permissions[0]) {
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> handleStoragePermissionResult(grantResults[0])
            Manifest.permission.RECORD_AUDIO -> handleAudioPermissionResult(grantResults[0])
        }
    }

    private fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    override fun onItemClicked(optionItem: OptionItem) {
        when(optionItem.id) {
            // Only id 2, the custom controller button, reacts to a click. Any other id is ignored.
            2 -> ActivityNavigator.openCustomController(this, 0)
        }
    }

    /**
     * Checks run in a fixed order. Example: storage is missing, so code 100 is requested and the
     * method returns. The grant calls back here, audio is missing, so code 102 is requested. After
     * that grant both checks pass and allow_record is stored as true.
     */
    private fun requestRecordPermissions() {
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100)
            return
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            requestPermission(Manifest.permission.RECORD_AUDIO, 102)
            return
        }
        OptionsMenuItems.setBoolOption("allow_record", true)
    }

    override fun onIntValueChanged(item: OptionItem, value: Int) {
        // The !! throws NullPointerException if the item has no sharedPrefKey.
        App.sharedPrefs.putInt(item.sharedPrefKey!!, value)
    }

    override fun onSwitchChanged(buttonView: CompoundButton, item: OptionItem, isChecked: Boolean) {
        when(item.id) {
            // Id 6 is the record switch from OptionsMenuItems.createStreamOptions. Every other
            // switch needs a non-null sharedPrefKey.
            6 -> updateRecordPermission(isChecked)
            else -> OptionsMenuItems.setBoolOption(item.sharedPrefKey!!, isChecked)
        }
    }

    private fun hasPermission(permission: String): Boolean {
        val permissionStatus = ContextCompat.checkSelfPermission(this, permission)
        return permissionStatus == PackageManager.PERMISSION_GRANTED
    }

    private fun setupOptionsList(list: ArrayList<OptionItem>) {
        getRecyclerView().apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@OptionsMenuActivity)
            listAdapter = OptionsAdapter(callback = this@OptionsMenuActivity, optionItems = list)
            adapter = listAdapter
        }
    }

    private fun loadOptions() {
        val listItems = ArrayList<OptionItem>()
        listItems.addAll(OptionsMenuItems.createStreamOptions(this))

        // If an entry's createMenuItems returns null, return@forEach skips only that entry. Null
        // items inside a returned list are filtered out.
        App.searchResults?.second?.let { options ->
            options.forEach {
                listItems.addAll(it.createMenuItems(this)?.filterNotNull() ?: return@forEach)
            }
        }

        // Each missing capability removes its whole group, including items that came from
        // App.searchResults.
        if (!AppCapabilities.hasVideo()) {
            listItems.removeAll { it.optionsGroup == OptionsGroup.VIDEO }
        }

        if (!AppCapabilities.hasAudio()) {
            listItems.removeAll { it.optionsGroup == OptionsGroup.AUDIO }
        }

        if (!AppCapabilities.hasController()) {
            listItems.removeAll { it.optionsGroup == OptionsGroup.CONTROLS }
        }

        if (!AppCapabilities.hasExternalController()) {
            listItems.removeAll { it.optionsGroup == OptionsGroup.EXTERNAL_CONTROLLER }
        }

        if (listItems.size > 1) {
            // compareValues orders items by the natural order of their groups. sortWith is stable,
            // so items within one group keep the order in which they were added.
            listItems.sortWith { a, b -> compareValues(a.optionsGroup, b.optionsGroup) }
        }
        setupOptionsList(listItems)
    }
}
