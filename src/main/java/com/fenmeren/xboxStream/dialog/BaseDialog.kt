/*
 * Base dialog that adds itself to DialogManager when shown and removes itself when dismissed, so
 * DialogManager.dismissAll can close every open instance.
 */
package com.fenmeren.xboxStream.dialog

import android.app.Dialog
import android.content.Context
import androidx.annotation.CallSuper
import androidx.annotation.StyleRes

open class BaseDialog : Dialog {

    constructor(context: Context) : super(context)
    protected constructor(context: Context, @StyleRes styleRes: Int) : super(context, styleRes)
    override fun dismiss() {
        // Calls the platform dismiss only when a window exists and swallows an
        // IllegalArgumentException from it, but always unregisters afterwards.
        if (window != null) {
            try {
                super.dismiss()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        DialogManager.getInstance().removeDialog(this)
    }

    @CallSuper
    override fun show() {
        DialogManager.getInstance().addDialog(this)
        super.show()
    }
}
