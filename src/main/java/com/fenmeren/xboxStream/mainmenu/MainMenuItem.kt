/*
 * Main menu entries, each holding the string resource shown as its title.
 */
package com.fenmeren.xboxStream.mainmenu

import com.fenmeren.xboxStream.R

enum class MainMenuItem(val titleRes : Int) {
    STREAM(R.string.connect),
    OPTIONS(R.string.options),
    NO_ADS(R.string.no_ads),
    HELP(R.string.help)
}
