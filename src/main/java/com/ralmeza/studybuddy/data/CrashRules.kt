package com.ralmeza.studybuddy.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure helpers for crash logging and reporting: timestamped log lines,
 * crash-event bodies, tombstone text extraction and triage labels.
 */
object CrashRules {
    /**
     * RING is the default capacity for Ring. AUTO_WINDOW_MS is 10 minutes (600,000 ms) between
     * automatic reports.
     */
    const val RING = 400
    const val AUTO_WINDOW_MS = 600_000L

    const val REPORT_LINES = 200

    private val IST = ZoneId.of("Asia/Kolkata")
    /**
     * The zone is fixed, so stamps read the same whatever the device's time zone. The pattern
     * gives day, short month name, and time down to milliseconds.
     */
    private val TIME = DateTimeFormatter.ofPattern("dd MMM HH:mm:ss.SSS").withZone(IST)

    fun stamp(ms: Long): String = TIME.format(Instant.ofEpochMilli(ms))

    /**
     * Newlines become spaces so each entry stays on one line, and the message is cut to 400
     * characters.
     */
    fun line(ms: Long, tag: String, msg: String): String =
        "${stamp(ms)} [$tag] ${msg.replace('\n', ' ').take(400)}"

    /** JSON body for a crash event; blank family ids are sent as null. */
    fun body(
        familyId: String?,
        device: String?,
        appVersion: String?,
        level: String,
        kind: String,
        message: String,
        stack: String?,
        context: Map<String, Any?>
    ): String = JsonObject(
        mapOf(
            "familyId" to (familyId?.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull),
            "device" to (device?.let { JsonPrimitive(it) } ?: JsonNull),
            "appVersion" to (appVersion?.let { JsonPrimitive(it) } ?: JsonNull),
            "level" to JsonPrimitive(level),
            "kind" to JsonPrimitive(kind),
            "message" to JsonPrimitive(message.take(4000)),
            "stack" to (stack?.let { JsonPrimitive(it.take(24_000)) } ?: JsonNull),
            "context" to JsonObject(context.mapValues { (_, v) -> json(v) })
        )
    ).toString()

    /**
     * Numbers and booleans keep their JSON type and lists convert element by element. Anything
     * else, including maps, becomes its toString() text.
     */
    private fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map { json(it) })
        else -> JsonPrimitive(v.toString())
    }

    /**
     * Pull the human-readable text out of a tombstone file's bytes: runs of at
     * least 5 printable ASCII characters, one per line, skipping a run equal
     * to the one written just before it.
     */
    fun tombstoneText(bytes: ByteArray, max: Int = 20_000): String {
        val out = StringBuilder()
        val run = StringBuilder()
        var lastFlushed = ""
        fun flush() {
            // Runs shorter than 5 characters are dropped. Only the previous written run is
            // compared, so a repeat separated by a different run is written again.
            if (run.length >= 5) {
                val s = run.toString()
                if (s != lastFlushed) {
                    out.append(s).append('\n')
                    lastFlushed = s
                }
            }
            // Cleared even when the run was dropped, so short fragments never join the next run.
            run.setLength(0)
        }
        for (b in bytes) {
            // Byte is signed, so the mask maps it to 0..255. For example, -1 becomes 255, which is
            // not printable.
            val c = b.toInt() and 0xFF
            if (c in 0x20..0x7E) run.append(c.toChar()) else flush()
            // Checked after each byte, so out can pass max by up to one run. The final take(max)
            // trims that.
            if (out.length >= max) break
        }
        // Writes a trailing run that has no non-printable byte after it.
        flush()
        return out.toString().take(max)
    }

    /** One-line native summary: the signal name plus the first line's detail
     *  starting at the earliest of "Abort message", "terminating" or
     *  "Check failed". null when neither is found. */
    fun nativeSummary(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val lines = text.lines()
        // After trimming, the whole line must be SIG plus 2 to 6 capital letters, e.g. "SIGSEGV".
        val sig = lines.firstOrNull { it.trim().matches(Regex("^SIG[A-Z]{2,6}$")) }?.trim()
        // The first line containing any marker wins. Within it, the text starts at the earliest
        // marker, and Int.MAX_VALUE marks an absent one.
        val deep = lines.firstNotNullOfOrNull { line ->
            listOf("Abort message", "terminating", "Check failed")
                .minOfOrNull { marker -> line.indexOf(marker).takeIf { it >= 0 } ?: Int.MAX_VALUE }
                ?.takeIf { it != Int.MAX_VALUE }
                ?.let { line.substring(it).trim() }
        }
        // Capped at 300 characters.
        return listOfNotNull(sig, deep).joinToString(" \u00b7 ")
            .takeIf { it.isNotBlank() }?.take(300)
    }

    /** Allows at most one automatic report per window. */
    fun allowAuto(lastAt: Long, now: Long, windowMs: Long = AUTO_WINDOW_MS): Boolean =
        lastAt <= 0 || now < lastAt || now - lastAt >= windowMs

    /**
     * Map a failed Kirti turn to the trigger that explains it, or null for
     * limit failures (402 / "limit_reached").
     */
    fun kirtiFailTrigger(code: Int, error: String?): String? = when {
        // Checked first, so "limit_reached" returns null even with a 5xx code.
        code == 402 || error == "limit_reached" -> null
        code == 401 || code == 403 || code == 404 -> "error_dialog"
        // Code 0 is grouped with 5xx responses.
        code == 0 || code in 500..599 || error == "teacher_unavailable" ||
            error == "stream_incomplete" -> "relay_error"
        else -> "error_dialog"
    }

    /** Triage label for a process exit reason code, or null when it isn't one
     *  of the reported kinds. */
    fun exitKind(reason: Int): String? = when (reason) {
        5 -> "native"
        3 -> "low_memory"
        9 -> "excessive_resource"
        6 -> "anr"
        7 -> "init_failure"
        else -> null
    }

    /** Bounded thread-safe ring buffer. */
    class Ring(private val max: Int = RING) {
        private val q = ArrayDeque<String>()

        @Synchronized
        fun add(l: String) {
            q.addLast(l)
            // Evicts the oldest entries. With max 0 nothing is kept.
            while (q.size > max) q.removeFirst()
        }

        /**
         * Copied under the lock. An n larger than size returns everything; a negative n throws.
         */
        @Synchronized
        fun last(n: Int): List<String> = q.toList().takeLast(n)

        @Synchronized
        fun size(): Int = q.size
    }
}
