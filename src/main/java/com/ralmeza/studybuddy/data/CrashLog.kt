package com.ralmeza.studybuddy.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * On-device diagnostic log. Two jobs: (1) keep a rolling list of "breadcrumbs",
 * short lines narrating what the app was doing, so every crash or bug report
 * arrives with context instead of just "it broke"; (2) catch uncaught crashes
 * and, when online, POST the breadcrumb trail plus the trace to the error
 * endpoint. Offline crashes are written to disk and sent on the next launch.
 * Separately, ApplicationExitInfo (API 30+) lets us report earlier deaths on
 * startup too: native crashes, ANRs and system kills, which the in-process
 * handler can never see. Every automatic report leaves a breadcrumb saying
 * whether it was delivered, and [sendNow] pushes the full trail on demand.
 */
object CrashLog {
    /**
     * 256 × 1024 = 262,144 bytes.
     */
    private const val MAX_FILE = 256 * 1024L
    private const val PREFS = "crashlog"
    private const val KEY_EXIT_SEEN = "exitSeenAt"

    private val ring = CrashRules.Ring()
    // Single thread for file writes and auto-report delivery, so lines from
    // several threads land on disk in order. Writes therefore land slightly
    // after crumb() returns; the in-memory ring buffer is updated synchronously.
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "crashlog-io").apply { isDaemon = true }
    }

    @Volatile private var dir: File? = null
    @Volatile private var endpoint: String? = null
    @Volatile private var appVersion: String? = null
    @Volatile private var device: String? = null
    @Volatile private var app: Context? = null
    @Volatile private var currentRoute = "-"
    @Volatile private var previousRun: List<String> = emptyList()

    val route: String get() = currentRoute

    fun install(context: Context, baseUrl: String?, appVersion: String, device: String) {
        val appContext = context.applicationContext
        app = appContext
        this.appVersion = appVersion
        this.device = device
        point(baseUrl)
        val base = File(appContext.filesDir, "crashlog").apply { mkdirs() }
        dir = base
        // Rotate: keep the last run's trail for the next report, then start fresh.
        runCatching {
            val crumbs = File(base, "crumbs.log")
            val prev = File(base, "crumbs-prev.log")
            // Only one earlier run is kept, so the older previous trail is discarded first.
            if (crumbs.exists()) { prev.delete(); crumbs.renameTo(prev) }
            // The previous trail is capped at 200 lines to bound memory and report size.
            previousRun = if (prev.exists()) prev.readLines().takeLast(CrashRules.REPORT_LINES) else emptyList()
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching { onCrash(thread, ex) }   // own failures must not eat the crash
            previous?.uncaughtException(thread, ex)
        }
        crumb("app", "start $appVersion on $device, ${androidVersion()}, " +
            "free RAM ${freeRamMb(appContext)} MB")
    }

    /** Posts reports, the pending ones too, to the errors URL of [baseUrl] from now on. */
    fun point(baseUrl: String?) {
        // Only https URLs or the emulator's host alias are accepted. Anything else leaves endpoint
        // null, and post then always returns false.
        val reportBase = (baseUrl ?: "")
            .takeIf { it.startsWith("https://") || it.startsWith("http://10.0.2.2") }
        endpoint = reportBase?.let { CloudSync.errorsUrl(it) }
    }

    fun crumb(tag: String, msg: String) {
        runCatching {
            val line = CrashRules.line(System.currentTimeMillis(), tag, msg)
            ring.add(line)                       // in-memory: immediate
            // Lines recorded before install stay in memory only and are never written to disk
            // afterwards.
            val d = dir ?: return                // not installed yet: memory only
            io.execute {                         // disk: queued, order-stable, never blocks caller
                runCatching {
                    val f = File(d, "crumbs.log")
                    // Past 256 KiB the file is rewritten from the in-memory ring. Disk lines that
                    // are no longer in the ring are lost.
                    if (f.length() > MAX_FILE) {
                        // rotate: keep roughly the newest 400 lines
                        f.writeText(ring.last(CrashRules.RING).joinToString("\n", postfix = "\n"))
                    } else f.appendText(line + "\n")
                }
            }
        }
    }

    /** Remember the current screen so crashes carry the route they died on. */
    fun setRoute(r: String?) {
        val v = r ?: "-"
        // Setting the same route again leaves no breadcrumb.
        if (v == currentRoute) return
        currentRoute = v
        crumb("nav", v)
    }

    /** Newest breadcrumb lines. */
    fun lines(n: Int = CrashRules.REPORT_LINES): List<String> = ring.last(n)

    private fun androidVersion() =
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    private fun freeRamMb(c: Context?): Long = runCatching {
        val am = c!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // The value is in bytes and becomes MB, e.g. 3,221,225,472 / 1,048,576 = 3072. It is -1 if
        // the context is null or the call throws.
        mi.availMem / (1024 * 1024)
    }.getOrDefault(-1)

    private fun lowRam(c: Context?): Boolean = runCatching {
        (c!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
    }.getOrDefault(false)

    private fun baseContext(extra: Map<String, Any?> = emptyMap()): Map<String, Any?> =
        mapOf(
            "androidVersion" to androidVersion(),
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "abi" to Build.SUPPORTED_ABIS.firstOrNull(),
            "freeRamMb" to freeRamMb(app),
            "lowRamDevice" to lowRam(app),
            "route" to currentRoute
        ) + extra

    private fun onCrash(t: Thread, e: Throwable) {
        crumb("crash", "${e.javaClass.name}: ${e.message} on thread ${t.name}")
        val summary = "${e.javaClass.simpleName}: ${e.message.orEmpty()}".trim()
        val json = CrashRules.body(
            ErrorReporter.familyId, device, appVersion, "fatal", "crash", summary,
            ErrorEvent.stackOf(e),
            baseContext(mapOf(
                "thread" to t.name,
                "crashedAt" to CrashRules.stamp(System.currentTimeMillis()),
                "breadcrumbs" to lines()
            )))
        val d = dir ?: return
        val file = File(d, "crash-${System.currentTimeMillis()}.json")
        // The file is written synchronously on the crashing thread rather than through io. That
        // way it is on disk before the process dies, even if the daemon executor never runs again.
        file.writeText(json)
        // Best-effort immediate upload before the process dies; the file is
        // the fallback and is retried at the next launch.
        val uploader = Thread({ if (post(json)) file.delete() }, "crashlog-upload")
        uploader.start()
        // Hold the dying process just long enough for the connection attempt
        // to happen; the file is deleted once the server accepted it.
        runCatching { uploader.join(3000) }
    }

    /** Send any stored crash reports (including ones from previous offline runs). */
    fun uploadPending() {
        Thread({
            runCatching {
                // Any stored file is uploaded no earlier than 6 s after this call.
                Thread.sleep(6000)          // let the network settle first
                val d = dir ?: return@runCatching
                // Names of the form crash-auto-*.json also match, so auto reports kept offline are
                // retried here too.
                val files = (d.listFiles { f -> f.name.startsWith("crash-") && f.name.endsWith(".json") }
                    ?: emptyArray()).sortedBy { it.name }
                for (f in files) {
                    val body = f.readText().let { b ->
                        // Backfill the familyId minted after this crash.
                        if (ErrorReporter.familyId.isNotBlank())
                            // This only matches if the stored body contains exactly
                            // "familyId":null. Any other spelling is sent unchanged.
                            b.replace("\"familyId\":null", "\"familyId\":\"${ErrorReporter.familyId}\"")
                        else b
                    }
                    if (post(body)) { f.delete(); crumb("crashlog", "uploaded ${f.name}") }
                }
                // Keep storage bounded even if the endpoint never answers.
                d.listFiles { f -> f.name.startsWith("crash-") }
                    ?.sortedBy { it.name.removeSuffix(".json").substringAfterLast('-').toLongOrNull() ?: 0L }
                    ?.dropLast(10)?.forEach { it.delete() }
                // Earlier system exits are reported only after the stored files have been tried.
                uploadExitInfo()
            }.onFailure { Log.w(TAG, "pending upload failed", it) }
        }, "crashlog-pending").start()
    }

    /**
     * Report earlier process deaths recorded by the system (API 30+): up to
     * 16 recent exits from the last seven days that were not seen before.
     * Stops at the first failed upload so the remaining exits are retried on
     * the next launch.
     */
    private fun uploadExitInfo() {
        if (Build.VERSION.SDK_INT < 30) return
        val ctx = app ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var seen = prefs.getLong(KEY_EXIT_SEEN, 0L)
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // PID 0 asks for exits of every process of this package, newest first, at most 16.
        val all = runCatching { am.getHistoricalProcessExitReasons(ctx.packageName, 0, 16) }
            .getOrDefault(emptyList())
        // 7 × 24 × 3,600,000 = 604,800,000 ms.
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 3_600_000L
        // The comparison is strict, so an exit stamped exactly at the saved watermark is never
        // sent twice. On the first run the watermark is 0, so every exit from the last week
        // qualifies.
        val fresh = all.filter { it.timestamp > seen && it.timestamp > weekAgo }
            .sortedBy { it.timestamp }
        for (ex in fresh) {
            val kind = CrashRules.exitKind(ex.reason)
            if (kind == null) {
                // Not a reportable exit: skip it, but do not look at it again either.
                seen = maxOf(seen, ex.timestamp)
                prefs.edit().putLong(KEY_EXIT_SEEN, seen).apply()
                continue
            }
            val trace = readTrace(ex)
            // The saved trail belongs to the previous run, so only the most
            // recent dead process gets it.
            val trail = if (ex === all.maxByOrNull { it.timestamp }) previousRun
                        else emptyList()
            val native = if (kind == "native") CrashRules.nativeSummary(trace) else null
            // The native summary is used first, then a non-blank description, then the bare reason
            // code.
            val detail = native ?: ex.description?.ifBlank { null } ?: "reason ${ex.reason}"
            val message = "${label(kind)}: $detail (status ${ex.status})"
            val json = CrashRules.body(
                ErrorReporter.familyId, device, appVersion,
                if (kind == "low_memory") "warn" else "fatal",
                kind, message, trace,
                baseContext(mapOf<String, Any?>(
                    // The current route belongs to this run, not the one that died.
                    "route" to "see breadcrumbs (earlier run)",
                    "exitReason" to ex.reason,
                    "exitStatus" to ex.status,
                    "exitAt" to CrashRules.stamp(ex.timestamp),
                    "importance" to ex.importance,
                    "pssKb" to ex.pss,
                    "rssKb" to ex.rss,
                    "process" to ex.processName,
                    "reportedBy" to "ApplicationExitInfo on the next launch",
                    "breadcrumbs" to trail
                )))
            val ok = post(json)
            // The watermark stays below this exit. Because the list is sorted oldest first, this
            // exit and every later one are retried next launch.
            if (!ok) return               // offline: retry this one next launch
            crumb("crashlog", "reported earlier exit: $kind at ${CrashRules.stamp(ex.timestamp)}")
            seen = maxOf(seen, ex.timestamp)
            prefs.edit().putLong(KEY_EXIT_SEEN, seen).apply()
        }
    }

    /** Did the previous run die in native code within the last day? */
    fun lastRunNativeCrash(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 30) return false
        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val last = am.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull()
            // Only the single newest exit is checked. 86,400,000 ms is 24 h.
            last != null && last.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                System.currentTimeMillis() - last.timestamp < 86_400_000L
        }.getOrDefault(false)
    }

    private fun label(kind: String) = when (kind) {
        "native" -> "Native crash"
        "anr" -> "App not responding"
        "low_memory" -> "Killed for low memory"
        else -> "App exit ($kind)"
    }

    private fun readTrace(ex: ApplicationExitInfo): String? = runCatching {
        ex.traceInputStream?.use { s ->
            val bytes = s.readBytes()
            // Native crashes hand back a tombstone; render it instead of
            // shipping binary.
            if (ex.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) CrashRules.tombstoneText(bytes)
            else String(bytes, Charsets.UTF_8).take(24_000)
        }
    }.getOrNull()

    /**
     * Report an automatic event (ANR, memory pressure). Rate-limited per
     * trigger; leaves a breadcrumb saying whether the report was delivered,
     * and keeps undelivered reports for the next launch.
     */
    fun auto(trigger: String, message: String, extra: Map<String, Any?> = emptyMap(), stack: String? = null) {
        runCatching {
            val ctx = app ?: return
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val key = "auto.$trigger"
            val now = System.currentTimeMillis()
            // The check and the timestamp write happen under one lock, so two concurrent calls for
            // the same trigger cannot both pass. The slot is used up even if delivery later fails.
            synchronized(this) {
                if (!CrashRules.allowAuto(prefs.getLong(key, 0L), now)) {
                    crumb("auto", "$trigger: rate-limited ($message)"); return
                }
                prefs.edit().putLong(key, now).apply()
            }
            crumb("auto", "$trigger: $message")
            val json = CrashRules.body(
                ErrorReporter.familyId, device, appVersion,
                if (trigger == "anr" || trigger == "low_memory") "warn" else "info",
                "auto", "Auto report ($trigger): $message", stack,
                baseContext(mapOf<String, Any?>(
                    "trigger" to trigger,
                    "sentAt" to CrashRules.stamp(now),
                    "breadcrumbs" to lines()
                ) + extra))
            // Deliver off the caller thread so a blocking connectTimeout can
            // never freeze the main thread or an upload worker.
            io.execute {
                val ok = post(json)
                crumb("auto", if (ok) "$trigger report sent" else
                    "$trigger report NOT sent (offline?): kept for the next launch")
                // Undelivered reports are saved as crash-auto-<millis>.json, which uploadPending
                // later picks up.
                if (!ok) dir?.let { d ->
                    runCatching { File(d, "crash-auto-$now.json").writeText(json) }
                }
            }
        }
    }

    /**
     * Watch the main thread; if it stops processing events (a real ANR in the
     * making) report it together with where it is stuck. Complements the
     * exit-reason ANR report: this one fires while the app is still alive.
     */
    fun startMainThreadWatchdog() {
        val main = Handler(Looper.getMainLooper())
        Thread({
            val beat = AtomicLong(System.currentTimeMillis())
            var reported = false
            while (true) {
                runCatching {
                    main.post { beat.set(System.currentTimeMillis()) }
                    Thread.sleep(2000)
                    val stuckMs = System.currentTimeMillis() - beat.get()
                    // A beat is posted every 2 s, so a gap of at least 5000 ms means several posts
                    // went unprocessed. The flag makes one blockage produce one report.
                    if (stuckMs >= 5000 && !reported) {
                        reported = true
                        val stack = Looper.getMainLooper().thread.stackTrace
                            .joinToString("\n") { "  at $it" }
                        auto("anr", "main thread blocked ${stuckMs / 1000} s",
                            extra = mapOf("blockedMs" to stuckMs),
                            stack = "main thread:\n$stack")
                    } else if (stuckMs < 2500) reported = false
                }
            }
        }, "crashlog-anr").apply { isDaemon = true }.start()
    }

    /** Report system memory pressure at the given trim level. */
    fun lowMemory(level: Int) {
        auto("low_memory", "system memory critical (trim level $level)",
            extra = mapOf("trimLevel" to level))
    }

    /**
     * Send the current breadcrumb trail (and the previous run's, for context).
     * Calls [done] on whatever thread the network call finishes on.
     */
    fun sendNow(note: String = "Sent from parent settings", done: (Boolean) -> Unit = {}) {
        crumb("support", "send logs pressed")
        val json = CrashRules.body(
            ErrorReporter.familyId, device, appVersion, "info", "report", note, null,
            baseContext(mapOf<String, Any?>(
                "sentAt" to CrashRules.stamp(System.currentTimeMillis()),
                "breadcrumbs" to lines(CrashRules.RING),
                "previousRun" to previousRun.takeLast(100))))
        // The HTTP call blocks, so it runs off the caller's thread.
        Thread({
            val ok = post(json)
            crumb("support", if (ok) "logs sent" else "logs NOT sent (offline?)")
            // This runs on crashlog-send, not the main thread.
            done(ok)
        }, "crashlog-send").start()
    }

    /** Best-effort POST of one report; true on an accepted (2xx) response. */
    private fun post(body: String): Boolean {
        val url = endpoint ?: return false
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Reading the code sends the request. Non-2xx responses and exceptions both count as
            // not delivered.
            val code = try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                conn.responseCode      // sends the request
            } finally {
                conn.disconnect()
            }
            code in 200..299
        }.getOrDefault(false)
    }

    private const val TAG = "CrashLog"
}
