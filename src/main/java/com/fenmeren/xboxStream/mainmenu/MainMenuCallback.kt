/*
 * Receives the menu entry the user tapped in MainMenuAdapter.
 */
package com.fenmeren.xboxStream.mainmenu

interface MainMenuCallback {
    fun onMenuItemSelected(item: MainMenuItem)
}
