package com.ralmeza.studybuddy.kirti.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor

/**
 * The microphone as 16-bit mono PCM through [AudioRecord]. With [aec] it records from the voice-call
 * source with the echo canceller and noise suppressor [AudioFx] reports, so Kirti's own speech is
 * removed and the child can be heard over it; without, the plain speech-recognition source.
 * Throws SecurityException without the mic permission and IllegalStateException when the mic can't open.
 */
class MicSource(override val rate: Int, aec: Boolean) : PcmSource {
    private val record: AudioRecord
    private val fx = ArrayList<AudioEffect>()

    /** The effects in use, for logs: e.g. "aec+ns" or "plain". */
    val effects: String

    init {
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val source = if (aec) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.VOICE_RECOGNITION
        @SuppressLint("MissingPermission")
        val r = AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate * 2))
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            throw IllegalStateException("microphone could not be opened")
        }
        record = r
        val names = ArrayList<String>()
        if (aec) {
            if (AudioFx.aec()) runCatching { AcousticEchoCanceler.create(r.audioSessionId)?.apply { enabled = true } }
                .getOrNull()?.let { fx += it; names += "aec" }
            if (AudioFx.ns()) runCatching { NoiseSuppressor.create(r.audioSessionId)?.apply { enabled = true } }
                .getOrNull()?.let { fx += it; names += "ns" }
        }
        effects = names.joinToString("+").ifEmpty { "plain" }
        r.startRecording()
    }

    /** Bytes read; a read error counts as no audio yet, so the ears' stall watchdog reopens the mic. */
    override fun read(buf: ByteArray): Int = record.read(buf, 0, buf.size).coerceAtLeast(0)

    override fun close() {
        fx.forEach { runCatching { it.release() } }
        runCatching { record.stop() }
        record.release()
    }
}
