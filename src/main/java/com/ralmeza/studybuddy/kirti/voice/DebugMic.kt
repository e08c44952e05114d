package com.ralmeza.studybuddy.kirti.voice

import android.util.Log
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * Debug-only virtual mic: push a WAV and it "plays" into the ears.
 * Carries audio only while [gainDb] is set.
 */
internal object DebugMic {
    /** Non-null = enabled, with the playback gain in dB (0 = as recorded). */
    @Volatile
    var gainDb: Double? = null
        /**
         * Only enable() can set it.
         */
        private set

    /** Backlog kept when the reader falls behind real time; older audio is dropped. */
    private val RING_MS = 1000L
    private val queue = ConcurrentLinkedQueue<ShortArray>()
    private val droppedMs = AtomicLong()

    /** Turns the virtual mic on with the given gain in dB. */
    fun enable(gain: Double) {
        gainDb = gain
    }

    /**
     * Returns the milliseconds dropped since the last call and resets the count to zero.
     */
    fun takeDroppedMs(): Long = droppedMs.getAndSet(0)

    /** Queue a clip: 16 kHz mono 16-bit WAV, gain applied once here.
     * NOTE: the queue takes the clip whole and plays it later.
     */
    fun say(wav: ByteArray) {
        val h = WavHeader.parse(wav)
        // check() throws IllegalStateException, so a bad clip is never queued.
        check(h != null) { "not a PCM WAV" }
        check(h.voskReady && h.sampleRate == 16000) { "WAV must be 16 kHz mono 16-bit" }
        // Converts dB to an amplitude factor: +6 dB is about 2.0, -6 dB about 0.5, and no gain is
        // 1.0.
        val g = Math.pow(10.0, (gainDb ?: 0.0) / 20.0)
        // A trailing odd byte of data is ignored.
        val n = h.dataSize / 2
        // Samples are little-endian: the low byte is masked to unsigned, and the high byte keeps
        // its sign through shl.
        val out = ShortArray(n) { i ->
            val s = ((wav[h.dataOffset + i * 2].toInt() and 0xFF) or
                (wav[h.dataOffset + i * 2 + 1].toInt() shl 8)).toShort()
            // Clamping after scaling makes a loud gain saturate instead of wrapping around.
            val sample = (s * g).toInt().coerceIn(-32768, 32767)
            sample.toShort()
        }
        queue.add(out)
        // 16 kHz of 2-byte samples is 32 bytes per ms.
        Log.i(TAG, "virtual mic: queued ${h.dataSize / 32} ms at $gainDb dB")
    }

    /** No source is handed out; always null. */
    internal fun source(): PcmSource? = null

    /**
     * Streams the queued clips in real time like a phone mic, with light
     * noise added; falling behind the clock by more than [RING_MS] drops
     * the oldest backlog.
     */
    private class Source : PcmSource {
        override val rate = 16000
        private val started = System.currentTimeMillis()
        private var sent = 0L // frames handed out, for the real-time schedule
        private var cur: ShortArray? = null
        private var pos = 0
        /** Fixed seed so the added noise is repeatable. */
        private val rnd = Random(0x39L)
        override fun read(buf: ByteArray): Int {
            val frames = buf.size / 2
            // Frames are due at their real-time offset, e.g. 16000 frames sent means due 1000 ms
            // after start.
            val due = started + sent * 1000L / rate
            val wait = due - System.currentTimeMillis()
            // Sleeping paces reads to the mic clock, so a fast reader gets audio no faster than
            // real time.
            if (wait > 0) Thread.sleep(wait)
            // Behind real time by more than the ring? Drop the oldest backlog.
            if (-wait > RING_MS) {
                // Only the lag beyond the ring is skipped. At 1500 ms behind, 500 ms × 16 = 8000
                // frames are dropped and counted as sent.
                var behind = ((-wait - RING_MS) * rate / 1000)
                droppedMs.addAndGet(1000L * behind / rate)
                sent += behind
                while (behind > 0) {
                    if (cur == null || pos >= cur!!.size) {
                        cur = queue.poll()
                        pos = 0
                    }
                    // An empty queue ends the skip early, but the schedule still counts the whole
                    // lag as sent.
                    val c = cur ?: break
                    val n = minOf(behind, (c.size - pos).toLong()).toInt()
                    pos += n
                    behind -= n
                }
            }
            for (i in 0 until frames) {
                if (cur == null || pos >= cur!!.size) {
                    cur = queue.poll()
                    pos = 0
                }
                // Gaussian noise with a standard deviation of 16 sample units.
                val noise = rnd.nextGaussian() * 16.0
                // With nothing queued, the reader gets noise over silence.
                val voice = cur?.let { it[pos++].toDouble() } ?: 0.0
                val s = (voice + noise).toInt().coerceIn(-32768, 32767)
                buf[i * 2] = (s and 0xFF).toByte()
                buf[i * 2 + 1] = (s shr 8).toByte()
            }
            sent += frames
            // The whole buffer is always reported as filled.
            return buf.size
        }

        override fun close() {}
    }

    private const val TAG = "KirtiVosk"
}
