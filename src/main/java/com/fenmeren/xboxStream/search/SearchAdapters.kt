/*
 * Builds the search and cast adapter lists from two string resources and returns them as a pair of
 * search list then cast list. Only the name "xbox" with the category "game" fills them, with one
 * entry each; any other combination leaves both empty and makes the call throw.
 */
package com.fenmeren.xboxStream.search

import android.content.Context
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.adapters.cast.xbox.XboxOneAdapter
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.discovery.DeviceDiscovery
import com.fenmeren.xboxStream.discovery.TimedSearch

class SearchAdapters {
    companion object {
        /**
         * Uses the resources strings to create the search and cast adapter
         * returns a pair (Search list, Cast list)
         */
        fun createAdapters(context: Context): Pair<ArrayList<TimedSearch>, ArrayList<DeviceController>> {
            val category = context.getString(R.string.adapter_category)
            val name = context.getString(R.string.adapter_name)
            val castList = ArrayList<DeviceController>()
            val searchList = ArrayList<TimedSearch>()
            if (name == "xbox" && category == "game") { // xbox
                searchList.add(DeviceDiscovery())
                castList.add(XboxOneAdapter())
            }
            // Callers get an exception rather than empty lists, so resources that match no known
            // pair stop adapter creation at this point.
            if (castList.size == 0 || searchList.size == 0) {
                throw Exception("Couldn't find search or cast adapter!")
            }
            return Pair(searchList, castList)
        }
    }
}
