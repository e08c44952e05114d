package com.ralmeza.studybuddy.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.json.Json

/**
 * Sends [ErrorEvent]s to the errors endpoint.
 *
 *  - never throws; each call buffers the event (bounded queue) and starts a
 *    daemon thread to flush it;
 *  - silently no-ops until [install] is called with an https base URL.
 */
object ErrorReporter {

    internal val json = Json { ignoreUnknownKeys = true }
    private val buffer = ConcurrentLinkedQueue<ErrorEvent>()
    /**
     * Past 50 events the oldest are dropped.
     */
    private const val MAX_BUFFER = 50

    @Volatile private var endpoint: String? = null // errors URL, null while off
    @Volatile private var appVersion: String? = null
    @Volatile private var device: String? = null

    /** The family this device is logged into ("" when unknown). */
    @Volatile var familyId: String = ""

    /** Arm the reporter. Without an https base URL it stays off. */
    fun install(baseUrl: String?, appVersion: String, device: String) {
        point(baseUrl)
        this.appVersion = appVersion
        this.device = device
    }

    /** Sends to the errors URL of [baseUrl] from now on. */
    fun point(baseUrl: String?) {
        // A null or non-https base leaves endpoint null. Events then stay buffered and
        // flushBlocking sends nothing.
        endpoint = baseUrl?.takeIf { it.startsWith("https://") }?.let { CloudSync.errorsUrl(it) }
    }

    /**
     * Record a silent failure. Safe to call from any thread. Best-effort
     * delivery; pass a [Throwable] so the stack is captured.
     */
    fun logError(message: String, throwable: Throwable? = null) {
        // Also leave a crash breadcrumb.
        CrashLog.crumb("error", message + (throwable?.let { ": ${it.javaClass.simpleName} ${it.message}" } ?: ""))
        buffer.offer(event("error", message, throwable?.let { ErrorEvent.stackOf(it) }))
        while (buffer.size > MAX_BUFFER) buffer.poll()
        // Each call starts a new thread, so several may drain at once. poll() hands each event to
        // only one thread.
        val t = Thread { flushBlocking() }
        t.isDaemon = true
        t.start()
    }

    private fun event(level: String, message: String, stack: String?) = ErrorEvent(
        familyId = familyId.takeIf { it.isNotBlank() },
        device = device,
        appVersion = appVersion,
        level = level,
        message = message,
        stack = stack
    )

    /** Drain buffered events (best-effort POST each; re-queue on failure). */
    private fun flushBlocking() {
        val url = endpoint ?: return
        while (true) {
            val e = buffer.poll() ?: return
            val ok = post(url, e.toJson())
            // A failed event goes to the back of the queue, so order can change. It is retried on
            // the next logError call.
            if (!ok) { buffer.offer(e); return } // retry later
        }
    }

    /**
     * Any exception, such as a bad URL, timeout or I/O error, yields false.
     */
    private fun post(url: String, body: String): Boolean = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        val code = try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } finally {
            conn.disconnect()
        }
        // Only 2xx counts as delivered; any other code re-queues the event.
        code in 200..299
    }.getOrDefault(false)
}
