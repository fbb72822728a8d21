/*
 * Rebuilds H.264 frames from packets with a 56-byte header and decodes them with an asynchronous
 * MediaCodec that renders onto a Surface made from a SurfaceTexture. feed passes each packet to
 * assembleFrame, and every complete frame goes to enqueue, which stores it in the 20-slot frames
 * buffer. onInputBufferAvailable later hands the oldest stored frame to the codec. Only startCodec
 * configures the codec, which needs a surface already set by a texture event. While the codec is
 * stopped, only a frame StreamHeaderValidator reports as a parameter set can start it.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.nano.video

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.adapters.cast.xbox.h.validation.StreamHeaderValidator
import com.fenmeren.xboxStream.utils.slice
import com.fenmeren.xboxStream.utils.views.textureview.TextureEvent
import com.fenmeren.xboxStream.utils.views.textureview.TextureEventBus
import com.fenmeren.xboxStream.utils.views.textureview.TextureListener
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Acts as both the codec callback and the texture listener, so decoding and surface changes share
 * the fields below.
 */
class VideoDecoder : MediaCodec.Callback(), TextureListener {
    /**
     * True only after startCodec has configured and started the codec; enqueue reads it to decide
     * whether to accept a frame.
     */
    private var running: Boolean = false
    private var codec: MediaCodec?
    private var surface: Surface? = null
    private var format: MediaFormat? = null
    private var surfaceTexture: SurfaceTexture? = null

    private var frameIndex: Int = 0
    /**
     * Index of the last completed frame, or of the frame being skipped during a resync. Packets
     * with a lower index are dropped.
     */
    private var lastFrameIndex: Int = 0
    private var frameSize: Int = 0
    private var payloadLength: Int = 0
    private var payloadOffset: Int = 0
    private var payload: ByteArray? = null
    /**
     * Bytes gathered so far for the current frame. It is replaced rather than changed in place, so
     * a frame already returned stays intact.
     */
    private var partialFrame: ByteArray = byteArrayOf()
    private var pendingFrame: ByteArray? = null
    /**
     * Set when partialFrame was returned complete; the buffer is emptied at the next packet rather
     * than at once.
     */
    private var frameComplete: Boolean = false
    private var resyncNeeded: Boolean = false
    private var pendingInput: ByteArray? = null

    /**
     * addFirst inserts the newest frame and peekLast/removeLast take the oldest, so frames reach
     * the codec in arrival order. When all 20 slots are full, addFirst overwrites the oldest.
     */
    private val frames = CircularBuffer<ByteArray>(20)

    companion object {
        fun createFormat(mime: String, width: Int, height: Int): MediaFormat
        {
            return MediaFormat.createVideoFormat(mime, width, height).also {
                // A frame larger than the input buffer the codec hands out is dropped in
                // onInputBufferAvailable.
                it.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000)
            }
        }
    }

    /**
     * Returns the whole frame when its last packet arrives, otherwise null. Each call overwrites
     * the header fields.
     */
    private fun assembleFrame(packet: ByteArray): ByteArray?
    {
        // Header fields are little-endian ints at fixed offsets; the payload starts at offset 56.
        if (packet.size < 56)
            return null
        frameIndex = ByteBuffer.wrap(packet, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
        frameSize = ByteBuffer.wrap(packet, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int
        ByteBuffer.wrap(packet, 44, 4).order(ByteOrder.LITTLE_ENDIAN).int
        payloadOffset = ByteBuffer.wrap(packet, 48, 4).order(ByteOrder.LITTLE_ENDIAN).int
        payloadLength = ByteBuffer.wrap(packet, 52, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // Rejects a negative length or one longer than the bytes after the header, e.g. a
        // 1056-byte packet allows at most 1000.
        if (payloadLength < 0 || payloadLength > packet.size - 56 || frameSize < 0)
            return null
        payload = packet.slice(56, 56 + payloadLength)

        // Packets from frames older than the last one completed or skipped are dropped.
        if (frameIndex < lastFrameIndex)
            return null

        // While resyncing, more packets of the frame in lastFrameIndex are skipped. The first
        // packet with a higher index ends the resync, and assembly starts from it.
        if (resyncNeeded) {
            when (frameIndex) {
                lastFrameIndex -> {
                    lastFrameIndex = frameIndex
                    return null
                }
                else -> {
                    lastFrameIndex = frameIndex
                    resyncNeeded = false
                }
            }
        }

        if (frameComplete) {
            partialFrame = byteArrayOf()
            frameComplete = false
        }

        // toLong keeps the sum from overflowing Int. A payload that would push the frame past
        // frameSize discards the frame and starts a resync.
        if (partialFrame.size.toLong() + payload!!.size > frameSize) {
            partialFrame = byteArrayOf()
            resyncNeeded = true
            return null
        }

        partialFrame += payload!!

        // E.g. frameSize 3000 with three 1000-byte payloads returns the frame on the third packet
        // and records its index.
        return if (partialFrame.size == frameSize) {
            frameComplete = true
            lastFrameIndex = frameIndex
            partialFrame
        } else {
            // Each packet must end where the collected bytes now end. After offset 0 and length
            // 1000, a packet at offset 2000 with length 1000 gives 3000 against 2000 collected, so
            // a lost or reordered packet, or a resync that began mid-frame, discards the frame.
            if (payloadOffset + payloadLength != partialFrame.size) {
                partialFrame = byteArrayOf()
                resyncNeeded = true
            }
            null
        }
    }
    override fun onTextureEvent(args: TextureEvent) {
        // 1 restarts the codec on a new texture, 2 only attaches the texture, 3 stops the stream.
        when(args.type)
        {
            1 -> {
                // Stops first, so the old surface is not released while the codec is still
                // rendering to it.
                stopCodec()
                setSurfaceTexture(args.surfaceTexture)
                startCodec()
            }
            3 ->
            {
                println("stopping stream")
                stopCodec()
                release()
            }
            2 ->
            {
                // Swaps the surface without touching the codec; the new surface is used at the
                // next startCodec.
                setSurfaceTexture(args.surfaceTexture)
                println("starting texture stream")
            }
        }
    }

    /**
     * Keeps the MediaCodec instance, which startCodec can configure again once a new surface is
     * set.
     */
    fun release()
    {
        surface?.release()
        surface = null
        surfaceTexture = null
        stopCodec()
        running = false
    }

    /**
     * Returns true when there is no codec or when stop and reset both complete, and false if
     * either throws. Reset lets configure run again.
     */
    fun stopCodec() : Boolean
    {
        try {
            codec?.let {
                it.stop()
                it.reset()
            } ?: return true
        }
        catch (ex: Exception)
        {
            return false
        }
        return true
    }

    fun feed(packet: ByteArray)
    {
        pendingFrame = assembleFrame(packet)

        pendingFrame?.let {
            enqueue(it)
        }
    }

    /**
     * While stopped, every frame is discarded except one reported as a parameter set, which starts
     * the codec and is stored whether or not the start succeeds.
     */
    fun enqueue(frame: ByteArray)
    {
        when {
            running -> frames.addFirst(frame)
            StreamHeaderValidator.isParameterSetPacket(frame) -> {
                startCodec()
                frames.addFirst(frame)
            }
        }
    }

    fun startCodec() : Boolean
    {
        // Clearing running first keeps it false when there is no surface or the stop/reset does
        // not complete.
        running = false
        if (stopCodec() && surface != null)
        {
            // Width and height come from shared preferences, 1280×720 when unset, and are also
            // given as the maximum size.
            val width = App.sharedPrefs.getInt("user_set_video_width", 1280);
            val height = App.sharedPrefs.getInt("user_set_video_height", 720);
            format = createFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                .also {
                    it.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
                    it.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        // An operating rate of 32767 asks the codec to decode as fast as it can.
                        // The key exists only from API 23.
                        it.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE.toInt());
                }
            // The callback goes first: the codec runs asynchronously only if it is set before
            // configure.
            codec!!.setCallback(this)
            // No crypto and flags 0 select decoding. The scaling mode is set after configure, and
            // start then begins the callbacks.
            codec!!.configure(format, surface!!, null, 0).also {
                codec!!.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                codec!!.start()
            }
            running = true
        }
        return running
    }

    fun setSurfaceTexture(surfaceTexture: SurfaceTexture)
    {
        this.surfaceTexture = surfaceTexture
        surface?.let {
            it.release()
        }
        // Builds a new Surface from the texture after releasing the previous one.
        surface = Surface(this.surfaceTexture)
    }

    init {
        // The AVC decoder is created once here and reused across restarts. Registering lets
        // texture events drive its configuration.
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        partialFrame = byteArrayOf()
        TextureEventBus.getInstance().register(this)
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        println("Error for codec: ${codec.name}, msg: $e")
    }

    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        if(frames.size < 1) {
            // With nothing stored, the buffer is returned to the codec empty, with length 0.
            codec.queueInputBuffer(index, 0, 0, 0, 0)
            return;
        }

        // peekLast gives the oldest frame, which removeLast then drops from the buffer.
        pendingInput = frames.peekLast()
        frames.removeLast()

        if(pendingInput != null)
        {
            codec.getInputBuffer(index)!!.also {
                // A frame bigger than the buffer's remaining space is dropped, and the buffer is
                // returned empty.
                if (pendingInput!!.size > it.remaining()) {
                    codec.queueInputBuffer(index, 0, 0, 0, 0)
                    return
                }
                it.put(pendingInput!!)
                // Each frame is queued with presentation time 0 and no flags.
                codec.queueInputBuffer(index, 0, pendingInput!!.size, 0, 0)
            }
        }
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        // true renders each decoded buffer to the surface as soon as it is ready.
        codec.releaseOutputBuffer(index, true)
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        println("OutputFormat changed for Codec: ${codec.name}")
    }

}
