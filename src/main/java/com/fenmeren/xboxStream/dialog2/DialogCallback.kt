/*
 * Lets the dialog's owner react when the show-me button is pressed.
 */
package com.fenmeren.xboxStream.dialog2

interface DialogCallback {

    fun onShowMeClicked(dialog: ExternalControllerDialog)
}
