/*
 * Receives the interaction dialog's submit, show, cancel and dismiss events.
 */
package com.fenmeren.xboxStream.userinteraction

interface InteractionCallback {
    fun onSubmit(id: Int?, text: String?, flags: Int?)

    fun onDismiss()

    fun onShow()

    fun onCancel()
}
