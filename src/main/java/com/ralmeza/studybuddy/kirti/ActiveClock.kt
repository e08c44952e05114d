package com.ralmeza.studybuddy.kirti

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Active-time math. Active time grows only while the clock is not paused; once the learner has been
 * idle for [idleMs] while we wait on them, the clock pauses itself. Daily keys use India Standard Time.
 */
class ActiveClock(
    private val idleMs: Long = IDLE_MS,
    now: Long = 0L,
) {
    private var shownMs: Long = 0L
    private var lastTick: Long = now
    private var lastInput: Long = now
    var paused = false
        private set
    var autoPaused = false
        private set
    val active: Boolean get() = !paused

    /** Key under which this clock's highest total is kept in [FLOORS]; null until [carryFrom]. */
    private var floorKey: String? = null

    fun input(now: Long) { lastInput = now }

    /** Advance the clock; returns true ONLY at the moment it self-pauses on idle. [waiting] is
     *  whether we are waiting on the learner; when false the step also counts as recent input. */
    fun tick(now: Long, waiting: Boolean = true): Boolean {
        val rawStep = now - lastTick
        // A clock moving backwards credits nothing, and a 30 s gap between ticks credits only 5 s.
        val step = rawStep.coerceIn(0, MAX_STEP_MS)
        lastTick = now
        // lastTick has already moved, so the next step after this is measured from now.
        if (paused) return false
        if (!waiting) lastInput = now
        // Past the idle limit, credit only the part of this step that came before it, then pause.
        if (waiting && now - lastInput >= idleMs) {
            // With idleMs 60 s, last input at 0, previous tick at 58 s and now 62 s, the step is 4
            // s and the overflow is 2 s, so 2 s is credited.
            val idleOverflow = (now - lastInput - idleMs).coerceAtMost(step)
            shownMs += (step - idleOverflow).coerceAtLeast(0L)
            paused = true
            autoPaused = true
            keep()
            return true
        }
        shownMs += step
        keep()
        return false
    }

    /** Track [key] from now on and never show less than what was already recorded under it. */
    fun carryFrom(key: String) {
        floorKey = key
        // A new clock on the same key never starts below the highest total already recorded there.
        shownMs = maxOf(shownMs, FLOORS[key] ?: 0L)
    }

    /** Record the current total under [floorKey], keeping the higher of old and new. */
    private fun keep() {
        val key = floorKey ?: return
        // Keeping the maximum means two clocks sharing a key cannot lower each other's floor.
        FLOORS[key] = maxOf(FLOORS[key] ?: 0L, shownMs)
    }

    /** Restart the tick baseline after a skip. */
    fun skip(now: Long) {
        lastTick = now
        // A skip does not prove the child has seen the next question, so it credits at most half an
        // idle timeout of recent input.
        lastInput = maxOf(lastInput, now - idleMs / 2)
    }

    fun pause(now: Long) {
        if (paused) return
        // Ticking first credits time up to the pause. If that tick self-pauses, autoPaused is
        // reset to false below.
        tick(now)
        paused = true
        autoPaused = false
    }

    fun resume(now: Long) {
        paused = false
        autoPaused = false
        // Both baselines restart, so the paused span counts neither as active time nor as idle
        // time.
        lastTick = now
        lastInput = now
    }

    /** The server total is a lower bound for the shown time. */
    fun sync(serverSec: Int) {
        // A server total of 90 s becomes 90000 ms. A lower server total never reduces the shown
        // time.
        shownMs = maxOf(shownMs, serverSec * 1000L)
        keep()
    }

    /**
     * Truncates, so 1999 ms shows as 1 s.
     */
    fun seconds(): Long = shownMs / 1000L

    companion object {
        const val IDLE_MS = 60_000L
        /** Largest step a single tick may add, so a long gap between ticks is not credited. */
        const val MAX_STEP_MS = 5_000L

        /** Highest total seen per key, shared by all clocks in the process. */
        private val FLOORS = ConcurrentHashMap<String, Long>()

        /** "childId:yyyy-MM-dd" for the day of [now] in India Standard Time. */
        fun dayKey(childId: String, now: Long = System.currentTimeMillis()): String {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // A fixed zone keeps the day key independent of the device's time zone.
            format.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
            return "$childId:${format.format(Date(now))}"
        }
    }
}
