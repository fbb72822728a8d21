/*
 * Click listener that only dismisses its dialog; it serves as the back-confirmation dialog's
 * negative button.
 */
package com.fenmeren.xboxStream.cast

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
