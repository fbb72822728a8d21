/*
 * Lets the log dialog's owner react after the dialog closes.
 */
package com.fenmeren.xboxStream.log

interface LogDialogListener {
    fun onDismissed()
}
