/*
 * Holds a lazily created shared instance and a companion-level list of dialogs; BaseDialog adds
 * itself on show and removes itself on dismiss, and dismissAll closes those still showing before
 * emptying the list.
 */
package com.fenmeren.xboxStream.dialog

import android.app.Dialog
import java.util.ConcurrentModificationException

// Keeps track of the dialogs currently shown so they can be dismissed together
class DialogManager private constructor() {
    companion object {
        private var dialogs: ArrayList<Dialog>? = null
        private var managerInstance: DialogManager? = null
        fun getInstance(): DialogManager {
            if (managerInstance == null) {
                managerInstance = DialogManager()
            }
            return managerInstance!!
        }
    }

    fun addDialog(dialog: Dialog) {
        if (dialogs == null) {
            dialogs = ArrayList()
        }
        // Duplicates are ignored, so a dialog shown twice is listed once.
        if (!dialogs!!.contains(dialog)) {
            dialogs!!.add(dialog)
        }
    }

    fun dismissAll() {
        try {
            if (dialogs == null) {
                return
            }
            // Iterate over a copy, since dismissing a dialog removes it from the list
            for (dialog in ArrayList(dialogs!!)) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            // Plain Dialogs do not remove themselves on dismiss, so this clear is what drops them.
            dialogs!!.clear()
        } catch (e: ConcurrentModificationException) {
            e.printStackTrace()
        }
    }

    fun removeDialog(dialog: Dialog?) {
        if (dialogs == null) {
            return
        }
        // Dismisses only listed dialogs that are still showing; a BaseDialog's dismiss calls back
        // into removeDialog, so the remove below may find it already gone.
        if (dialogs!!.contains(dialog) && dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
        dialogs!!.remove(dialog)
    }

}
