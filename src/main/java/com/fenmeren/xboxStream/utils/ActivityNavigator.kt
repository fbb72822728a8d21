/*
 * Starts the app's screens with an explicit Intent from the caller's Activity or Context. A screen
 * that needs data gets it as one named extra, and a screen with no data goes through navigate.
 */
package com.fenmeren.xboxStream.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.fenmeren.xboxStream.customcontrollermenu.CustomControllerMenuActivity
import com.fenmeren.xboxStream.draggableviews.DynamicLayoutActivity
import com.fenmeren.xboxStream.draggableviews.DynamicLayoutParcel
import com.fenmeren.xboxStream.help.HelpItem
import com.fenmeren.xboxStream.help.helplist.HelpListActivity
import com.fenmeren.xboxStream.help.singlehelp.SingleHelpActivity
import com.fenmeren.xboxStream.noads.NoAdsActivity
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuActivity
import com.fenmeren.xboxStream.search.SearchActivity

/**
 * Opens the app's screens with the extras each one reads.
 */
object ActivityNavigator {
    fun openSearch(activity: Activity) = navigate(activity, SearchActivity::class.java)

    fun openHelpList(activity: Activity) {
        // The whole help list is loaded here and sent in the Intent, so HelpListActivity gets it
        // ready to show.
        activity.startActivity(
            Intent(activity, HelpListActivity::class.java)
                .putExtra("help_list", HelpListActivity.loadAllHelpItems(activity))
        )
    }

    fun openSingleHelp(context: Context, helpItem: HelpItem) {
        // The HelpItem goes in the "single_help" extra, so it must be a type that putExtra
        // accepts, such as Parcelable or Serializable.
        context.startActivity(Intent(context, SingleHelpActivity::class.java).putExtra("single_help", helpItem))
    }

    fun openNoAds(activity: Activity) = navigate(activity, NoAdsActivity::class.java)

    fun openOptionsMenu(activity: Activity) = navigate(activity, OptionsMenuActivity::class.java)

    fun openCustomController(context: Context, adapterPosition: Int) {
        context.startActivity(
            Intent(context, CustomControllerMenuActivity::class.java).putExtra("adapter_position", adapterPosition)
        )
    }

    fun openLayoutEditor(context: Context, parcel: DynamicLayoutParcel) {
        // The parcel is sent under "dynamic_layout_parcel_id", and DynamicLayoutActivity reads it
        // by that key.
        context.startActivity(
            Intent(context, DynamicLayoutActivity::class.java).putExtra("dynamic_layout_parcel_id", parcel)
        )
    }

    /**
     * Opens the help list, where the connection help tells how to let the console accept this
     * device.
     */
    fun openHelpListFrom(context: Context) {
        // If the Context is not an Activity, it is ignored and nothing opens.
        if (context is Activity) openHelpList(context)
    }

    /**
     * Opens a screen with no extras; openSearch, openNoAds and openOptionsMenu all go through
     * here.
     */
    fun navigate(context: Context, screen: Class<*>) {
        context.startActivity(Intent(context, screen))
    }
}
