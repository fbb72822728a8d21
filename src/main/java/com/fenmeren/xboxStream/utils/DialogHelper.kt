/*
 * Builds toasts and dialogs with the app's defaults. showToast shows at once, while the two
 * AlertDialog methods return their dialog without showing it, so the caller must call show.
 */
package com.fenmeren.xboxStream.utils

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fenmeren.xboxStream.dialog.LoadingDialog

object DialogHelper {
    fun showToast(context: Context, msg: String, long: Boolean = false) {
        Toast.makeText(context, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun createLoadingDialog(context: Context, msg: String, onCancel: () -> Any): LoadingDialog {
        return LoadingDialog.Builder(context).setTitle(msg).setOnCancel(onCancel).build()
    }

    /**
     * A dialog with one button, which closes it and runs onClick.
     */
    fun createNeutralDialog(
        context: Context,
        title: String,
        msg: String? = null,
        negativeText: String = "OK",
        onClick: () -> Unit
    ): AlertDialog {
        // setCancelable(false) means back and outside taps do not close the dialog; the one button
        // is the way out.
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setNeutralButton(negativeText) { dialog, _ ->
                dialog.dismiss()
                onClick()
            }
            .create()
    }

    /**
     * The title defaults to empty, and the buttons default to the system OK and Cancel strings.
     * Both listeners are required. The dialog stays cancelable, so it can close without either
     * listener running.
     */
    fun createConfirmDialog(
        context: Context,
        title: String = "",
        msg: String,
        positiveText: String = context.getString(android.R.string.ok),
        negativeText: String = context.getString(android.R.string.cancel),
        positiveClick: DialogInterface.OnClickListener,
        negativeClick: DialogInterface.OnClickListener
    ): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(positiveText, positiveClick)
            .setNegativeButton(negativeText, negativeClick)
            .create()
    }
}
