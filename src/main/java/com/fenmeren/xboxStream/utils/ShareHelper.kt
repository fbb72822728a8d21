/*
 * Sends the user to other apps, either to the store page for this package or to a share sheet for
 * a video file.
 */
package com.fenmeren.xboxStream.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object ShareHelper {
    fun openPlayStore(context: Context) {
        // The market: scheme needs an app that handles it; NEW_TASK lets a non-Activity context
        // start it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Offers the recorded video at path to other apps through the app's file provider. */
    fun shareVideo(activity: Activity, path: String) {
        // The authority must match the app's FileProvider declaration, and the path must be in a
        // directory it exposes; otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
        val intent = Intent(Intent.ACTION_SEND)
            .setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
