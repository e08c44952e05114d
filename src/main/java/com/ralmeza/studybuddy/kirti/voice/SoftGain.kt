package com.ralmeza.studybuddy.kirti.voice

import kotlin.math.pow

/**
 * Lifts soft speech on the echo-cancelled mic, which the canceller leaves quiet: each chunk above the noise
 * gate moves the gain toward the level that brings it to [TARGET_DB], between 0 and [MAX_GAIN_DB], falling
 * fast and rising slowly. The gain is applied in place, clipped to 16 bits.
 */
class SoftGain {
    /** Current gain in dB. */
    var gainDb = 0.0
        private set

    fun process(buf: ByteArray, n: Int) {
        val db = VoskAudio.dbfs(buf, n)
        if (db > GATE_DB) {
            val want = (TARGET_DB - db).coerceIn(0.0, MAX_GAIN_DB)
            gainDb += if (want < gainDb) (want - gainDb) * FALL else (want - gainDb) * RISE
        }
        if (gainDb < 0.1) return
        val g = 10.0.pow(gainDb / 20.0)
        for (i in 0 until n / 2) {
            val s = ((buf[i * 2 + 1].toInt() shl 8) or (buf[i * 2].toInt() and 0xff)).toShort()
            val out = (s * g).toInt().coerceIn(-32768, 32767)
            buf[i * 2] = (out and 0xff).toByte()
            buf[i * 2 + 1] = (out shr 8).toByte()
        }
    }

    companion object {
        const val TARGET_DB = -26.0
        const val MAX_GAIN_DB = 12.0
        /** Chunks quieter than this are room noise and leave the gain alone. */
        const val GATE_DB = -55.0
        private const val FALL = 0.5
        private const val RISE = 0.1
    }
}
