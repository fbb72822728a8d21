/*
 * Lets ScreenRecorder reach the host's record button, context, activity and coroutine scope; the
 * nullable getters let it skip work once those are gone.
 */
package com.fenmeren.xboxStream.cast.record

import android.content.Context
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

// Callback interface for recording
interface RecordingCallback {
    fun getRecordButton(): ImageView
    fun getContext(): Context?
    fun getActivity(): AppCompatActivity?
    fun getCoroutineScope(): CoroutineScope?
}
