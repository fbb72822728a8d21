// Replacement for the screen recorder library (not served here): records the screen granted by a
// MediaProjection result into an MP4 in the output path, through a VirtualDisplay drawing on a
// MediaRecorder's surface; stopping completes the file and calls HBRecorderOnComplete, a failure
// calls HBRecorderOnError. (Android 10+ also wants a foreground service of type mediaProjection
// running while recording; this replacement starts none.)
package com.hbisoft.hbrecorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HBRecorder(private val context: Context, private val listener: HBRecorderListener) {
    private var outputPath: String = ""
    private var projection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null

    var isBusyRecording = false
        private set
    var fileName = ""
        private set
    var filePath = ""
        private set

    fun setOutputPath(path: String) {
        outputPath = path
    }

    fun startScreenRecording(data: Intent, resultCode: Int, activity: Activity) {
        try {
            val metrics = activity.resources.displayMetrics
            // Video encoders want even sizes.
            val width = metrics.widthPixels / 2 * 2
            val height = metrics.heightPixels / 2 * 2
            fileName = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date()) + ".mp4"
            filePath = File(outputPath, fileName).absolutePath
            val recorder = MediaRecorder()
            mediaRecorder = recorder
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setVideoSize(width, height)
            recorder.setVideoFrameRate(30)
            recorder.setVideoEncodingBitRate(5_000_000)
            recorder.setOutputFile(filePath)
            recorder.setOnErrorListener { _, what, extra -> fail(what, "recorder error $what/$extra") }
            recorder.prepare()
            val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val granted = manager.getMediaProjection(resultCode, data)!!
            projection = granted
            // Android 14+ refuses a virtual display unless a callback is registered first.
            granted.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    if (isBusyRecording) stopScreenRecording()
                }
            }, Handler(Looper.getMainLooper()))
            virtualDisplay = granted.createVirtualDisplay(
                "HBRecorder", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
            )
            recorder.start()
            isBusyRecording = true
        } catch (e: Exception) {
            fail(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, e.message ?: e.toString())
        }
    }

    fun stopScreenRecording() {
        if (!isBusyRecording) return
        try {
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            // stop() throws when nothing was recorded; the file is then unusable.
            fail(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, e.message ?: e.toString())
            return
        }
        release()
        listener.HBRecorderOnComplete()
    }

    private fun fail(errorCode: Int, reason: String) {
        release()
        listener.HBRecorderOnError(errorCode, reason)
    }

    private fun release() {
        isBusyRecording = false
        virtualDisplay?.release()
        virtualDisplay = null
        mediaRecorder?.release()
        mediaRecorder = null
        val granted = projection
        projection = null
        granted?.stop()
    }
}
