/*
 * Shows a vertical list of help items taken from the launching intent and opens a single-help
 * screen for the one that is tapped. onCreate reads the list from the "help_list" extra, and
 * setupRecyclerView hands it to a HelpListAdapter that calls back into onHelpItemClick. The
 * companion object builds help-item lists from the second element of App.searchResults.
 */
package com.fenmeren.xboxStream.help.helplist

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.help.HelpItem
import com.fenmeren.xboxStream.utils.ActivityNavigator
import com.fenmeren.xboxStream.utils.transparentNavigation

class HelpListActivity: AppCompatActivity(), HelpItemClickListener {
    override fun onHelpItemClick(helpItem: HelpItem) {
        ActivityNavigator.openSingleHelp(this, helpItem)
    }

    /**
     * Set by setupRecyclerView during onCreate; reading it earlier throws because it is lateinit.
     */
    private lateinit var helpListAdapter: HelpListAdapter

    private fun setupRecyclerView(list: ArrayList<HelpItem>) {
        val recyclerView = findViewById<RecyclerView>(ViewIds.help_rv)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        helpListAdapter = HelpListAdapter(this, list)
        recyclerView.adapter = helpListAdapter
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed, so the fade replaces the default transition of the
        // finishing activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_list)
        transparentNavigation(window)

        // Throws if the "help_list" extra is missing; the cast cannot check the element type.
        val inputList = intent.getSerializableExtra("help_list") as ArrayList<HelpItem>
        setupRecyclerView(inputList)
    }

    companion object HelpItemLoader {

        fun loadHelpItems(context: Context,): ArrayList<HelpItem> {
            val helpItems = ArrayList<HelpItem>()
            // A null searchResults adds nothing, so an empty list comes back; a null from
            // createControllerHelp is skipped.
            val controllerHelpItems = App.searchResults?.second
            controllerHelpItems?.forEach {
                val item = it.createControllerHelp(context)
                if (item != null) helpItems.add(item)
            }
            return helpItems
        }

        fun loadAllHelpItems(context: Context): ArrayList<HelpItem> {
            val arrayHelpItems = ArrayList<HelpItem>()
            arrayHelpItems.addAll(loadArrayItems(context))
            // Order matters: items from createConnectionHelp come first, then those from createControllerHelp.
            arrayHelpItems.addAll(loadHelpItems(context))
            return arrayHelpItems
        }

        private fun loadArrayItems(context: Context): ArrayList<HelpItem> {
            val arrayHelpItems = ArrayList<HelpItem>()
            val controllerHelpItems = App.searchResults?.second
            controllerHelpItems?.forEach {
                val items = it.createConnectionHelp(context)
                // A source may give a null list or null entries; both are dropped, so only
                // non-null items are added.
                if (items != null) arrayHelpItems.addAll(items.filterNotNull())
            }
            return arrayHelpItems
        }

    }

}
