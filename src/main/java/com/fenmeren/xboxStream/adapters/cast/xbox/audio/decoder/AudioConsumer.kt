package com.fenmeren.xboxStream.adapters.cast.xbox.audio.decoder

import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.h.packets.StreamPacketParser
import com.fenmeren.xboxStream.adapters.cast.xbox.session.OsEnum
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays the audio channel's data packets on an AudioTrack in the format AudioChannel chose in its
 * handshake (channels, sample_rate, codec). PCM is written as it comes (16-bit); AAC and Opus are
 * decoded by a MediaCodec first.
 */
class AudioConsumer(private val callback: AudioCallback) {
    companion object {
        /** Set by AudioChannel when it answers the server handshake. */
        @Volatile
        var format: Map<String, Int>? = null
    }

    private var enabled = false
    private var track: AudioTrack? = null
    private var decoder: MediaCodec? = null

    /** Playback starts with the first data packet after this call. */
    fun initialize() {
        enabled = true
    }

    fun processPacket(packet: ByteArray) {
        if (!enabled) return
        val data = audioData(packet) ?: return
        val track = track ?: start() ?: return
        val codec = decoder
        if (codec == null) {
            track.write(data, 0, data.size)
            return
        }
        val input = codec.dequeueInputBuffer(10_000)
        if (input >= 0) {
            codec.getInputBuffer(input)!!.put(data)
            codec.queueInputBuffer(input, 0, data.size, 0, 0)
        }
        val info = MediaCodec.BufferInfo()
        var output = codec.dequeueOutputBuffer(info, 0)
        while (output >= 0) {
            val pcm = ByteArray(info.size)
            codec.getOutputBuffer(output)!!.get(pcm)
            codec.releaseOutputBuffer(output, false)
            track.write(pcm, 0, pcm.size)
            output = codec.dequeueOutputBuffer(info, 0)
        }
    }

    // The data of an audio Data message: after flags, frame id and timestamp (16 bytes) comes a
    // little-endian length and the bytes. Other messages give null.
    private fun audioData(packet: ByteArray): ByteArray? {
        val reader = PacketReader(packet)
        val header = StreamPacketParser.parseStreamPacket(reader)
        val streamer = header["streamer"] as? Map<*, *> ?: return null
        if (streamer["type"] != OsEnum.audioPayloadType["Data"]) return null
        val payload = PacketReader(StreamPacketParser.parsePayload(reader, header) as ByteArray)
        payload.readBytes(16)
        return payload.readBytes(payload.readIntLE())
    }

    private fun start(): AudioTrack? {
        val chosen = format ?: return null
        val rate = chosen["sample_rate"] ?: return null
        val channels = chosen["channels"] ?: return null
        val mime = when (chosen["codec"]) {
            OsEnum.audioCodecs["AAC"] -> MediaFormat.MIMETYPE_AUDIO_AAC
            OsEnum.audioCodecs["Opus"] -> MediaFormat.MIMETYPE_AUDIO_OPUS
            else -> null
        }
        if (mime != null) {
            val mediaFormat = MediaFormat.createAudioFormat(mime, rate, channels)
            codecConfig(mime, rate, channels).forEachIndexed { i, csd -> mediaFormat.setByteBuffer("csd-$i", ByteBuffer.wrap(csd)) }
            decoder = MediaCodec.createDecoderByType(mime).apply {
                configure(mediaFormat, null, null, 0)
                start()
            }
        }
        val mask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val pcmFormat = AudioFormat.Builder().setSampleRate(rate).setChannelMask(mask)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        track = AudioTrack.Builder().setAudioFormat(pcmFormat)
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT) * 4)
            .build().apply { play() }
        return track
    }

    // What the decoders need before the first frame: AAC-LC's AudioSpecificConfig, or Opus's
    // identification header, pre-skip (0) and seek pre-roll (80 ms) in nanoseconds.
    private fun codecConfig(mime: String, rate: Int, channels: Int): List<ByteArray> {
        if (mime == MediaFormat.MIMETYPE_AUDIO_AAC) {
            val rateIndex = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000).indexOf(rate)
            val config = (2 shl 11) or (rateIndex shl 7) or (channels shl 3)
            return listOf(byteArrayOf((config shr 8).toByte(), config.toByte()))
        }
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("OpusHead".toByteArray())
            .put(1).put(channels.toByte()).putShort(0).putInt(rate).putShort(0).put(0)
        val preRoll = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(80_000_000)
        return listOf(head.array(), ByteArray(8), preRoll.array())
    }
}
