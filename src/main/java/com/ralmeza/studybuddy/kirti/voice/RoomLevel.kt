package com.ralmeza.studybuddy.kirti.voice

/**
 * Keeps the loudness of the last [KEEP] mic chunks (wall time, dBFS) to tell how far speech stood above the
 * room: [snr] is the mean level inside a window minus the noise floor (the quietest fifth of the chunks
 * outside it).
 */
class RoomLevel {
    private val chunks = ArrayDeque<Pair<Long, Double>>()

    fun onChunk(db: Double, wallMs: Long) {
        chunks.addLast(wallMs to db)
        while (chunks.size > KEEP) chunks.removeFirst()
    }

    /** Signal-to-noise in dB over [fromWall]..[toWall], or null without enough audio on both sides. */
    fun snr(fromWall: Long, toWall: Long): Double? {
        val (inside, outside) = chunks.partition { it.first in fromWall..toWall }
        if (inside.isEmpty() || outside.size < MIN_NOISE_CHUNKS) return null
        val speech = inside.map { it.second }.average()
        val quiet = outside.map { it.second }.sorted()
        val floor = quiet.take(maxOf(1, quiet.size / 5)).average()
        return speech - floor
    }

    companion object {
        /** About 30 s of 100 ms chunks. */
        private const val KEEP = 300
        private const val MIN_NOISE_CHUNKS = 5
    }
}
