package com.ralmeza.studybuddy.kirti.voice

/**
 * dataOffset and dataSize are byte positions in the parsed array.
 */
data class WavInfo(
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val dataOffset: Int,
    val dataSize: Int,
) {
    /** Vosk takes mono 16-bit PCM sampled between 8 and 48 kHz. */
    val voskReady: Boolean
        get() = channels == 1 && bitsPerSample == 16 && sampleRate in 8_000..48_000
}
