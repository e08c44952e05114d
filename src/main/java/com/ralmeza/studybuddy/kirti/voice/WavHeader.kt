package com.ralmeza.studybuddy.kirti.voice

/**
 * Minimal RIFF/WAVE reader for PCM files.
 * Deliberately not a general media library: anything that is not PCM is
 * rejected rather than "interpreted".
 */
object WavHeader {

    private fun le16(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    /**
     * Sizes with the top bit set come out negative; parse rejects those.
     */
    private fun le32(b: ByteArray, o: Int) =
        (le16(b, o)) or (le16(b, o + 2) shl 16)

    private fun tag(b: ByteArray, o: Int) = String(b, o, 4, Charsets.US_ASCII)

    /** Parse the header and locate the data chunk, or `null` if this is not a PCM WAV. */
    fun parse(b: ByteArray): WavInfo? {
        // 44 bytes is the smallest canonical header: 12 for RIFF/WAVE, 24 for fmt, 8 for the data
        // header.
        if (b.size < 44 || tag(b, 0) != "RIFF" || tag(b, 8) != "WAVE") return null
        var pos = 12
        var rate = 0
        var channels = 0
        var bits = 0
        var wFormat = 0
        while (pos + 8 <= b.size) {
            val id = tag(b, pos)
            val size = le32(b, pos + 4)
            val body = pos + 8
            when (id) {
                "fmt " -> {
                    if (body + 16 > b.size) return null
                    wFormat = le16(b, body)
                    channels = le16(b, body + 2)
                    rate = le32(b, body + 4)
                    bits = le16(b, body + 14)
                }
                "data" -> {
                    // fmt must come before data; otherwise wFormat is still 0 and the file is
                    // rejected.
                    if (wFormat != 1 && wFormat != 0xFFFE /* WAVE_FORMAT_EXTENSIBLE, still PCM */) return null
                    if (rate == 0) return null
                    val available = (b.size - body).coerceAtLeast(0)
                    // A size of 0, negative or past the end falls back to the bytes actually
                    // present.
                    val length = if (size in 1..available) size else available
                    return WavInfo(rate, channels, bits, body, length)
                }
            }
            // Chunks are word-aligned; an odd size is followed by a pad byte.
            if (size < 0) return null
            // A size of 3 advances 8 + 3 + 1 = 12 bytes.
            pos = body + size + (size and 1)
        }
        return null
    }
}
