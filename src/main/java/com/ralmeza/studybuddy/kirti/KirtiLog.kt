package com.ralmeza.studybuddy.kirti

/**
 * Log tap: every message goes to [sink], which the app can replace.
 */
object KirtiLog {
    const val LATENCY = "KirtiLatency"

    /**
     * Volatile so that a sink replaced on one thread is seen by loggers on other threads.
     */
    @Volatile
    var sink: (tag: String, line: String) -> Unit = { _, _ -> }

    /**
     * Logging can never throw into the caller.
     */
    fun i(tag: String, msg: String) {
        // Failures in the sink are ignored.
        try { sink(tag, msg) } catch (_: Throwable) {}
    }
}
