/*
 * Publishes a finished recording to the shared Movies/xbStream Media collection on Android Q and
 * later. exportToAndroidQ works on the IO dispatcher: it inserts a MediaStore video entry marked
 * pending, then passes its URI and the same ContentValues to copyFileToUri. copyFileToUri streams
 * the bytes from the app's external files directory into that entry and, on success, clears the
 * pending flag so other apps can see the video. A failure at either step is reported as a toast
 * posted on the main thread.
 */
package com.fenmeren.xboxStream.cast.record

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.utils.DialogHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidQVideoExporter {

    companion object {

        @RequiresApi(Build.VERSION_CODES.Q)
        private suspend fun copyFileToUri(context: Context, values : ContentValues, uri: Uri, filename: String) {
            try {
                // Copy the recorded file into the new media entry.
                val write = context.contentResolver.openFileDescriptor(uri, "w")!!
                val out = FileOutputStream(write.fileDescriptor)
                val file = File(context.getExternalFilesDir("xbStream Media"), filename)
                val fileInputStream = FileInputStream(file)
                val buf = ByteArray(8192)
                var len: Int
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // len bytes actually read, so a short last buffer is not padded.
                while (fileInputStream.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
                out.close()
                fileInputStream.close()
                write.close()
            } catch (e: Exception) {
                // Toasts are shown on the main thread; this runs on the IO dispatcher.
                withContext(Dispatchers.Main) {
                    DialogHelper.showToast(context, context.getString(R.string.record_error_2))
                    e.message?.let { DialogHelper.showToast(context, it) }
                }
                // Returning here skips the update below, so after a failed copy the entry keeps
                // IS_PENDING set to 1.
                return
            }
            // Now that we're finished, release the "pending" status and let other apps
            // play the video.
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        fun exportToAndroidQ(context: Context, filename: String, coroutineScope: CoroutineScope) {
            coroutineScope.launch(Dispatchers.IO) {
                // Add a specific media item.
                val resolver = context.contentResolver

                // Video collection on the primary external storage volume.
                val videoCollection =
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

                // Create a new Video media file in the Movies directory.
                val newVideoDetails = ContentValues().apply {
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/xbStream Media")
                    put(MediaStore.Video.Media.TITLE, filename)
                    put(MediaStore.Video.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    // DATE_ADDED is stored in seconds while DATE_TAKEN is in milliseconds, hence
                    // the division only here; for example, 5500 ms becomes 5.
                    put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                    put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }

                // insert returns null when the provider cannot create the row, and that case is
                // handled below.
                val videoContentUri = resolver.insert(videoCollection, newVideoDetails)

                if (videoContentUri == null) {
                    withContext(Dispatchers.Main) {
                        DialogHelper.showToast(context, context.getString(R.string.record_error_1))
                    }
                    return@launch // Exit the coroutine if the resolver insert fails
                } else {
                    copyFileToUri(context, newVideoDetails, videoContentUri, filename)
                }
            }
        }
    }
}
