package com.fenmeren.xboxStream.search

import android.content.Context
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.utils.DialogHelper

/**
 * Goes through the cast adapters one by one, showing a dialog for each adapter that has a title
 * and moving on to the next one when it is clicked
 */
class CastAdapterConnector {
    /**
     * Index of the next adapter to try. start() resets it to 0.
     */
    private var adapterIndex = 0

    private fun tryAdapter(context: Context, castAdaptersList: ArrayList<DeviceController>) {
        if (adapterIndex < castAdaptersList.size) {
            val msg = castAdaptersList[adapterIndex].title
            // The index advances before the dialog is shown, so its click continues with the next
            // adapter. Adapters with a null title are skipped without a dialog. The chain ends
            // past the last adapter.
            adapterIndex++
            if (msg != null) {
                DialogHelper.createNeutralDialog(context, "", msg) {
                    tryAdapter(context, castAdaptersList)
                }.show()
            } else {
                tryAdapter(context, castAdaptersList)
            }
        }
    }

    fun start(context: Context, castAdaptersList: ArrayList<DeviceController>) {
        adapterIndex = 0
        tryAdapter(context, castAdaptersList)
    }
}
