/*
 * Drives screen recording through HBRecorder and hands each finished file on for saving and
 * sharing. Construction shows the record button and sets the output directory. toggleRecording
 * either asks the system for capture permission or stops an active recording. The permission
 * result must be passed back through handleActivityResult, which starts recording and switches the
 * icon to pause. When HBRecorder reports completion, the file is published to the media library in
 * a way chosen by API level, then a toast is shown and a share is offered.
 */
package com.fenmeren.xboxStream.cast.record

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.hbisoft.hbrecorder.HBRecorder
import com.hbisoft.hbrecorder.HBRecorderListener
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.utils.ShareHelper
import java.io.File

class ScreenRecorder(context: Context, private val callback: RecordingCallback) : HBRecorderListener {
    private val recorder: HBRecorder = HBRecorder(context, this)

    init {
        callback.getRecordButton().visibility = View.VISIBLE

        val recordingDirectory = this.getRecordingDirectory(context)
        recorder.setOutputPath(recordingDirectory)
        this.setButtonIcon(R.drawable.ic_record)
    }

    /**
     * Any result other than RESULT_OK shows a permission error; a RESULT_OK with null data is
     * ignored, and recording does not start.
     */
    fun handleActivityResult(activity: AppCompatActivity, resultCode: Int, data: Intent?) {
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (data != null) {
                this.startCapture(data, resultCode, activity)
            }
        } else {
            val errorMessage = activity.getString(R.string.error_msg_permission_screen_capture)
            DialogHelper.showToast(activity, errorMessage, true)
        }
    }

    fun toggleRecording(activity: AppCompatActivity) {
        if (!recorder.isBusyRecording) {
            requestScreenCapture(activity)
        } else {
            stopCapture()
            setButtonIcon(R.drawable.ic_record)
        }
    }

    fun stopRecording() {
        if (recorder.isBusyRecording) {
            stopCapture()
        }
    }

    private fun requestScreenCapture(activity: AppCompatActivity) {
        val mediaProjectionManager =
            activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        // The result comes back to the activity's onActivityResult, not here; recording starts
        // only after it is passed to handleActivityResult.
        activity.startActivityForResult(intent, 100)
    }

    private fun startCapture(data: Intent, resultCode: Int, activity: AppCompatActivity) {
        this.setButtonIcon(R.drawable.ic_pause)
        recorder.startScreenRecording(data, resultCode, activity)
    }

    private fun stopCapture() {
        recorder.stopScreenRecording()
    }

    override fun HBRecorderOnError(errorCode: Int, reason: String?) {
        // do not need
    }

    override fun HBRecorderOnComplete() {
        // Without a context, nothing is exported, shown as a toast or shared.
        val context = callback.getContext() ?: return

        // On Q and later the file is copied into MediaStore only when a scope is available; on
        // older versions the existing file is scanned so that the media library indexes it where
        // it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callback.getCoroutineScope()?.let { scope ->
                AndroidQVideoExporter.exportToAndroidQ(context, recorder.fileName, scope)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaScannerConnection.scanFile(context, arrayOf(recorder.filePath), null) { _, _ ->
                System.out.println("file found!")
            }
        }

        DialogHelper.showToast(context, context.getString(R.string.record_made))

        callback.getActivity()?.let {
            ShareHelper.shareVideo(it, recorder.filePath)
        }
    }

    private fun setButtonIcon(iconResId: Int) {
        callback.getRecordButton().setImageResource(iconResId)
    }

    private fun getRecordingDirectory(context: Context): String {
        // From N onward, files go to the app-specific external directory, which
        // AndroidQVideoExporter later reads by the same name; older versions write straight into
        // the public Movies folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val mediaStorageDir = context.getExternalFilesDir("xbStream Media")!!
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir()
            }
            return mediaStorageDir.absolutePath
        } else {
            val filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .toString() + "/"
            File(filepath).mkdirs()
            return filepath
        }
    }

    /**
     * returns is the recording feature enabled or not
     * */
    companion object {
        fun isRecordAllowed(): Boolean {
            return OptionsMenuItems.getBoolOption("allow_record", false)
        }
    }
}
