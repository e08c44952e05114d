package com.ralmeza.studybuddy.kirti.voice

/**
 * Level bookkeeping for the ears gate: a ring of recent mic levels plus the
 * levels seen while the voice was speaking, from which the gate's floor and
 * threshold are derived.
 *
 * Pure bookkeeping (levels + timestamps) so the timings stay JVM-testable.
 */
class EchoGate(
    private val recentMs: Long = 1200,
    private val margin: Float = 0.10f,
    private val minLevel: Float = 0.35f,
    private val herWindow: Int = 100,
    private val minHerChunks: Int = 20,
) {
    /**
     * A ring of the last CAP readings, about 15 s at the default 100 ms chunk.
     */
    private val times = LongArray(CAP)
    private val levels = FloatArray(CAP)
    private var head = 0
    private var count = 0

    // Levels seen while speaking, over the last [herWindow] chunks.
    private val herT = LongArray(herWindow)
    private val herLv = FloatArray(herWindow)
    private var hHead = 0
    private var herCount = 0

    /** Record one level reading at `at`; `speaking` = the voice was playing at that instant. */
    fun onLevel(level: Float, at: Long, speaking: Boolean) {
        times[head] = at; levels[head] = level
        // head is the next slot to write, so the newest reading sits at head - 1.
        head = (head + 1) % CAP
        if (count < CAP) count++
        if (speaking) {
            // This ring is not scanned in time order; floor and floorBefore look at every filled
            // slot.
            herT[hHead] = at; herLv[hHead] = level
            hHead = (hHead + 1) % herWindow
            if (herCount < herWindow) herCount++
        }
    }

    /** Echo floor: the loudest level seen while speaking, or, once at least
     *  [minHerChunks] of those readings are older than [recentMs], the loudest
     *  of those older ones. */
    fun floor(now: Long): Float {
        var all = 0f
        var lateCount = 0
        var late = 0f
        for (i in 0 until herCount) {
            val l = herLv[i]
            if (l > all) all = l
            if (herT[i] <= now - recentMs) { lateCount++; if (l > late) late = l }
        }
        // With 25 readings older than recentMs peaking at 0.3 and newer ones at 0.6, the floor is
        // 0.3. With only 10 older readings it is 0.6.
        return if (lateCount >= minHerChunks) late else all
    }

    /** The level a reading must reach to count as loud. */
    fun threshold(now: Long): Float = maxOf(minLevel, floor(now) + margin)

    /** Start of the loud run within [recentMs]: the earliest loud reading minus
     *  one chunk and 200 ms, or `now - 500` when there is none. */
    fun loudOnset(now: Long, chunkMs: Long = 100): Long {
        val thr = threshold(now)
        var first = Long.MAX_VALUE
        for (i in 0 until count) {
            // Walks from newest to oldest. Adding CAP keeps the index non-negative.
            val idx = (head - 1 - i + CAP) % CAP
            val at = times[idx]
            if (at >= now - recentMs && levels[idx] >= thr && at < first) first = at
        }
        // A reading stamps the end of its chunk, so the onset backs up one chunk plus 200 ms of
        // margin.
        return if (first == Long.MAX_VALUE) now - 500 else first - chunkMs - 200
    }

    /** Whether at least half of `(from, to]` was covered by chunks above the
     *  floor seen before `from`; false while too little of that floor is known. */
    fun loudDuring(from: Long, to: Long, chunkMs: Long = 100): Boolean {
        // Without enough speaking readings before `from`, nothing counts as loud.
        val f = floorBefore(from) ?: return false
        val thr = maxOf(minLevel, f + margin)
        // The minimum of 1 keeps an empty window from needing zero loud time.
        val total = (to - from).coerceAtLeast(1)
        var loud = 0L
        for (i in 0 until count) {
            val idx = (head - 1 - i + CAP) % CAP
            val lv = levels[idx]
            if (lv < thr) continue
            // Each reading covers the chunk ending at its timestamp, clipped to the window. Five
            // loud chunks in 1000 ms give 500 × 2 >= 1000, which is true.
            val lo = maxOf(from, times[idx] - chunkMs)
            val hi = minOf(to, times[idx])
            if (hi > lo) loud += hi - lo
        }
        return loud * 2 >= total
    }

    /** The peak level in `(from, to + 100]`. */
    fun peakBetween(from: Long, to: Long): Float {
        var peak = 0f
        for (i in 0 until count) {
            val idx = (head - 1 - i + CAP) % CAP
            // The window reaches one default chunk past `to`.
            if (times[idx] > from && times[idx] <= to + 100) {
                if (levels[idx] > peak) peak = levels[idx]
            }
        }
        return peak
    }

    /** Whether a level reading arrived within the last 2 s. */
    fun hasLevels(now: Long): Boolean = count > 0 && times[(head + CAP - 1) % CAP] >= now - 2000

    /** The lowest threshold the gate ever uses. */
    val minSpeechLevel: Float get() = minLevel

    /** Zero the speaking levels newer than [recentMs], so they no longer raise the floor. */
    fun forgetRecent(now: Long) {
        // Zeroed slots still count toward minHerChunks in floor and floorBefore; they just add no
        // level.
        for (i in 0 until herCount) if (herT[i] > now - recentMs) herLv[i] = 0f
    }

    /** The peak level within [recentMs]. */
    fun recentPeak(now: Long): Float {
        var peak = 0f
        for (i in 0 until count) {
            val idx = (head - 1 - i + CAP) % CAP
            if (times[idx] >= now - recentMs && levels[idx] > peak) peak = levels[idx]
        }
        return peak
    }

    /** Whether the recent peak reaches the threshold. */
    fun loud(now: Long): Boolean = recentPeak(now) >= threshold(now)

    /** Floor from speaking readings older than `at - 200`, or null with fewer
     *  than [minHerChunks] of them. */
    private fun floorBefore(at: Long): Float? {
        var peak = 0f
        var older = 0
        for (i in 0 until herCount) {
            // Readings within 200 ms before `at` are left out, so the onset itself cannot raise
            // the floor.
            if (herT[i] < at - 200) {
                older++
                if (herLv[i] > peak) peak = herLv[i]
            }
        }
        return if (older >= minHerChunks) peak else null
    }

    private companion object {
        const val CAP = 150
    }
}
