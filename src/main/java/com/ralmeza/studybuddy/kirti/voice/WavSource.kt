package com.ralmeza.studybuddy.kirti.voice

/**
 * Feed a recorded mono 16-bit WAV to the recogniser as raw PCM.
 */
class WavSource(bytes: ByteArray, private val pace: Boolean = true) : PcmSource {

    /**
     * Non-PCM input makes the constructor throw.
     */
    private val info = WavHeader.parse(bytes) ?: error("not a PCM WAV")
    private val data: ByteArray
    private var pos = 0
    /**
     * Pacing counts from construction, so reads after a delay run unpaced until they catch up.
     */
    private val started = System.currentTimeMillis()

    /**
     * The padding is sampleRate * 3 zero bytes, which is 48 000 bytes at 16 kHz.
     */
    init {
        check(info.voskReady) {
            "WAV must be mono 16-bit (got ${info.channels} ch, ${info.bitsPerSample} bit)"
        }
        // Append a second and a half of trailing silence (16-bit samples).
        data = bytes.copyOfRange(info.dataOffset, info.dataOffset + info.dataSize) +
            ByteArray(info.sampleRate * 6 / 2)
    }

    override val rate get() = info.sampleRate

    @Throws(InterruptedException::class)
    override fun read(buf: ByteArray): Int {
        // -1 signals end of stream.
        if (pos >= data.size) return -1
        if (pace) {
            // Emit at wall-clock rate, not instantly.
            val ahead = started + VoskAudio.ms(pos.toLong(), rate) - System.currentTimeMillis()
            if (ahead > 0) Thread.sleep(ahead)
        }
        // The last read may fill less than buf.
        val n = minOf(buf.size, data.size - pos)
        System.arraycopy(data, pos, buf, 0, n)
        pos += n
        return n
    }

    override fun close() {}
}
