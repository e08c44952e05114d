package com.ralmeza.studybuddy.kirti.voice

/** A feed of mono 16-bit little-endian PCM: the microphone, a WAV file or the debug mic. */
interface PcmSource {
    /** Sample rate in Hz. */
    val rate: Int

    /** Fills [buf] and returns the bytes read: 0 when nothing is ready yet, -1 at the end of the feed. */
    fun read(buf: ByteArray): Int

    fun close()
}
