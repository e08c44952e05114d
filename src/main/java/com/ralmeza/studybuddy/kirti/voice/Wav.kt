package com.ralmeza.studybuddy.kirti.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes synthesized audio as a mono 16-bit PCM WAV file (the counterpart of [WavHeader]). */
object Wav {
    /** [samples] in -1..1 at [rate] Hz, clipped, as a canonical 44-byte-header RIFF/WAVE. */
    fun encode(samples: FloatArray, rate: Int): ByteArray {
        val data = samples.size * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + data).put("WAVE".toByteArray(Charsets.US_ASCII))
        b.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            .putShort(1) // PCM
            .putShort(1) // mono
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray(Charsets.US_ASCII)).putInt(data)
        for (s in samples) b.putShort((s.coerceIn(-1f, 1f) * 32767f).toInt().toShort())
        return b.array()
    }
}
