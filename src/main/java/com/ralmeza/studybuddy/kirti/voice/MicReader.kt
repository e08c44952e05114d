package com.ralmeza.studybuddy.kirti.voice

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Drains [src] on its own thread in [chunk]-byte reads, so a slow recognizer never makes the mic overrun.
 * Audio waits in a queue; past [MAX_BACKLOG_MS] of backlog the oldest chunks are dropped and counted.
 */
class MicReader(private val src: PcmSource, private val chunk: Int) : PcmSource {
    override val rate: Int get() = src.rate
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var open = true
    /** Part of a chunk that did not fit the caller's buffer. */
    private var rest: ByteArray? = null

    /** Largest backlog seen since [resetStats], in ms. */
    @Volatile var maxBacklogMs = 0L
        private set
    /** Audio dropped since [resetStats], in ms. */
    @Volatile var droppedMs = 0L
        private set

    val effects: String get() = (src as? MicSource)?.effects ?: "raw"

    private val pump = thread(name = "kirti-mic") {
        runCatching { android.os.Process.setThreadPriority(-4) }
        val buf = ByteArray(chunk)
        while (open) {
            val n = runCatching { src.read(buf) }.getOrDefault(-1)
            if (n < 0) break
            if (n == 0) { Thread.sleep(5); continue }
            queue.put(buf.copyOf(n))
            var backlog = backlogMs()
            while (backlog > MAX_BACKLOG_MS) {
                val dropped = queue.poll() ?: break
                droppedMs += VoskAudio.ms(dropped.size.toLong(), rate)
                backlog = backlogMs()
            }
            if (backlog > maxBacklogMs) maxBacklogMs = backlog
        }
    }

    private fun backlogMs(): Long = VoskAudio.ms(queue.sumOf { it.size }.toLong(), rate)

    override fun read(buf: ByteArray): Int {
        val data = rest ?: queue.poll(POLL_MS, TimeUnit.MILLISECONDS) ?: return if (open) 0 else -1
        val n = minOf(buf.size, data.size)
        System.arraycopy(data, 0, buf, 0, n)
        rest = if (n < data.size) data.copyOfRange(n, data.size) else null
        return n
    }

    fun resetStats() {
        maxBacklogMs = 0L
        droppedMs = 0L
    }

    override fun close() {
        open = false
        pump.join(500)
        src.close()
    }

    companion object {
        /** Live mics are read through a MicReader while this is on. */
        @Volatile var enabled = true
        private const val MAX_BACKLOG_MS = 2_000L
        private const val POLL_MS = 200L
    }
}
