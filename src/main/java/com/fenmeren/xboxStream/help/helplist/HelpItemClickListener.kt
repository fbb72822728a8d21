/*
 * Lets the help list adapter report a tapped help item.
 */
package com.fenmeren.xboxStream.help.helplist

import com.fenmeren.xboxStream.help.HelpItem

interface HelpItemClickListener {
    fun onHelpItemClick(helpItem: HelpItem)
}
