/*
 * Manages an offline Vosk speech model. It finds the model on disk, or installs it by copying it
 * from APK assets or by downloading a zip from a list of URLs, checking its SHA-256 and unzipping
 * it. Progress and outcome go out through one StateFlow of VoskModelState, which refresh brings
 * back in line with the files on disk. A shared busy flag keeps the asset copy and the download
 * install from running together, and a `.ready` marker written last marks an internal install as
 * complete. The loaded Model is cached, and warm keeps one pre-built 16 kHz pair of recognizers
 * that takeRecognizers hands out and then refills.
 */
package com.ralmeza.studybuddy.kirti.voice

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer

/** Offline speech model: vosk-model-small-en-us (about 40MB). */
object VoskModels {
    private const val ASSET_DIR = "vosk/vosk-model-small-en-us-0.15"
    /**
     * Volatile so the unlocked fast path in load sees a model that was stored inside the
     * synchronized block.
     */
    @Volatile private var model: Model? = null
    /**
     * Both warm slots are read and written only under synchronized(this), and takeRecognizers
     * empties them when it hands them out.
     */
    private var warmMain: Recognizer? = null
    private var warmGrammar: Recognizer? = null
    /**
     * Lets only one warming thread run at a time; the thread's finally block resets it.
     */
    private val warming = AtomicBoolean(false)
    const val NAME = "vosk-model-small-en-us-0.15"
    const val URL = "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip"
    const val ZIP_BYTES = 41205931L
    /** SHA-256 of the zip. */
    val SHA256: String? = "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498"

    const val APPROX_MB = 40

    // Models under older names; anything still on disk under them gets cleared.
    private val OLD_NAMES = listOf("vosk-model-small-en-in-0.4")

    /**
     * Each old name is removed inside its own runCatching, so a failure on one neither stops the
     * rest nor reaches the caller.
     */
    fun deleteOldModels(context: Context) {
        for (old in OLD_NAMES) runCatching {
            File(context.filesDir, "vosk/$old").takeIf(File::exists)?.deleteRecursively()
        }
    }

    /**
     * A separate type so install can tell a checksum failure, which discards the partial file,
     * from other failures, which keep it for resuming.
     */
    private class ChecksumException(msg: String) : Exception(msg)

    /** Models baked into the APK at [ASSET_DIR] skip the network entirely. */
    fun bundled(context: Context): Boolean = runCatching {
        /**
         * A null listing, an empty directory or a thrown exception all count as not bundled.
         */
        context.assets.list(ASSET_DIR)?.isNotEmpty() == true
    }.getOrDefault(false)

    /** Copy the bundled model out of the APK to internal storage. Ready after. */
    fun installFromAssets(context: Context): Boolean {
        if (isReady(context)) return true
        // Returns false without copying when nothing is bundled or when the other installer
        // already holds busy.
        if (!bundled(context) || !busy.compareAndSet(false, true)) return false
        val app = context.applicationContext
        return try {
            _state.value = VoskModelState.Unpacking
            val root = dir(app)
            // Clears any earlier partial tree so stale files don't mix with the copy; the marker
            // written after the copy is what refresh treats as complete.
            if (root.exists()) root.deleteRecursively()
            copyFromAssets(app, ASSET_DIR, root)
            File(root, ".ready").writeText(NAME)
            _state.value = VoskModelState.Ready(root)
            Log.i(TAG, "model copied from assets")
            true
        } catch (e: Exception) {
            Log.w(TAG, "asset copy failed", e)
            _state.value = VoskModelState.Missing
            false
        } finally {
            busy.set(false)
        }
    }

    /**
     * Walks the asset tree recursively. An empty listing is taken as a file and streamed out, and
     * any other path becomes a directory with each child copied beneath it.
     */
    private fun copyFromAssets(context: Context, srcPath: String, dst: File) {
        val children = context.assets.list(srcPath) ?: emptyArray()
        if (children.isEmpty()) {
            dst.parentFile?.mkdirs()
            context.assets.open(srcPath).use { input ->
                dst.outputStream().use { out -> input.copyTo(out) }
            }
        } else {
            dst.mkdirs()
            for (child in children) copyFromAssets(context, "$srcPath/$child", File(dst, child))
        }
    }

    // Tried in order until one downloads and verifies.
    val URLS = listOf(
        "https://mirror.studyapp.example/static/vosk/$NAME.zip",
        URL,
    )

    /**
     * The internal install target. pushedDir is an alternative location under the external files
     * dir, and it counts as ready when conf/model.conf exists there, with no marker needed.
     */
    fun dir(context: Context) = File(context.filesDir, "vosk/$NAME")
    private fun pushedDir(context: Context) =
        context.getExternalFilesDir(null)?.let { File(it, "vosk/$NAME") }

    const val TAG = "KirtiVosk"

    private val _state = MutableStateFlow<VoskModelState>(VoskModelState.Missing)
    val state: StateFlow<VoskModelState> = _state

    /**
     * Precedence: internal `.ready`, then external conf/model.conf, then keep Failed or Queued,
     * otherwise Missing. For example, a failed download with no files on disk keeps Failed and its
     * message instead of dropping to Missing.
     */
    fun refresh(context: Context): VoskModelState {
        val cur = _state.value
        // Don't clobber an in-flight install.
        if (cur is VoskModelState.Downloading || cur is VoskModelState.Unpacking) return cur
        val d = dir(context)
        val pushed = pushedDir(context)
        val next = when {
            File(d, ".ready").exists() -> VoskModelState.Ready(d)
            pushed != null && File(pushed, "conf/model.conf").exists() -> VoskModelState.Ready(pushed)
            cur is VoskModelState.Failed -> cur
            cur is VoskModelState.Queued -> cur
            else -> VoskModelState.Missing
        }
        _state.value = next
        return next
    }

    /**
     * Goes through refresh, so asking also updates the published state.
     */
    fun isReady(context: Context): Boolean = refresh(context) is VoskModelState.Ready

    /** Hand the download to the background worker. */
    fun autoDownload(context: Context) {
        VoskModelWorker.ensure(context)
    }

    /** User asked for it: enqueue the worker. */
    fun download(context: Context) {
        VoskModelWorker.ensure(context, true)
    }

    private val busy = AtomicBoolean(false)

    /**
     * Moves only Missing or Failed to Queued; Ready and in-flight states stay as they are.
     */
    internal fun markQueued() {
        // Don't clobber Downloading/Unpacking set by a live install.
        if (_state.value is VoskModelState.Missing || _state.value is VoskModelState.Failed) {
            _state.value = VoskModelState.Queued
        }
    }

    internal fun markFailed(message: String) {
        _state.value = VoskModelState.Failed(message)
    }

    /** Download + unzip with byte visibility. Safe to call per attempt. */
    fun install(context: Context, onProgress: (Long, Long) -> Unit = { _, _ -> }) {
        // Returns silently when the model is already ready or when another install holds busy.
        if (refresh(context) is VoskModelState.Ready || !busy.compareAndSet(false, true)) return
        val app = context.applicationContext
        try {
            val root = File(app.filesDir, "vosk")
            root.mkdirs()
            val part = File(root, "$NAME.zip.part")
            var lastErr: Exception? = null
            var done = false
            // Every URL resumes into the same .part file, and the first one whose download passes
            // verify ends the loop.
            for (url in URLS) {
                try {
                    fetch(url, part, onProgress)
                    verify(part)
                    done = true
                    break
                } catch (e: Exception) {
                    lastErr = e
                    Log.w(TAG, "download from $url failed: ${e.message}")
                    // Mismatched bytes would poison any resume, so only this case discards the
                    // file. Network errors keep it, so the next URL or attempt continues with a
                    // Range request.
                    if (e is ChecksumException) part.delete()
                }
            }
            // The last error is rethrown here and then recorded as Failed by the outer catch.
            if (!done) throw lastErr ?: IllegalStateException("download failed")
            _state.value = VoskModelState.Unpacking
            unzip(part, root)
            part.delete()
            val d = dir(app)
            // Checks under dir(app), so the zip must unpack into a top-level folder named NAME.
            // Either conf/model.conf or an am entry is accepted.
            if (!File(d, "conf/model.conf").exists() && !File(d, "am").exists())
                throw IllegalStateException("model files missing after unzip")
            File(d, ".ready").writeText(NAME)
            _state.value = VoskModelState.Ready(d)
            deleteOldModels(app) // drop models stored under old names
        } catch (e: Exception) {
            Log.w(TAG, "model install failed", e)
            _state.value = VoskModelState.Failed(e.message ?: "download failed")
            // Rethrown after recording Failed, so the caller also sees the error.
            throw e
        } finally {
            busy.set(false)
        }
    }

    /** Reject a corrupt/truncated/tampered zip before unzip ever touches it. */
    private fun verify(file: File) {
        // A null hash skips verification entirely.
        val expected = SHA256 ?: return
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase two-digit hex per byte, so 0x0A gives "0a"; the comparison ignores case
        // anyway.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        if (!hex.equals(expected, ignoreCase = true))
            throw ChecksumException("sha256 mismatch")
    }

    private fun fetch(urlStr: String, out: File, onProgress: (Long, Long) -> Unit) {
        // The length of any existing partial file becomes the resume offset.
        val resumeFrom = if (out.exists()) out.length() else 0L
        val conn = (java.net.URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
        }
        try {
            val code = conn.responseCode
            // Requested range no longer valid: drop the partial file.
            if (code == 416) out.delete()
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            // Appends only when the server honoured the range with 206. A 200 reply carries the
            // whole body, so the file is rewritten from the start.
            val append = code == 206 && resumeFrom > 0
            // On a 206 the Content-Length covers only the remaining bytes, so the offset is added.
            // For example, 10 MB on disk plus 31 MB remaining gives a total of 41 MB, and an
            // unknown length gives -1.
            val total = conn.contentLengthLong.let { if (it > 0) it + (if (append) resumeFrom else 0L) else -1L }
            var got = if (append) resumeFrom else 0L
            var lastReported = 0L
            _state.value = VoskModelState.Downloading(got, total)
            conn.inputStream.use { input ->
                FileOutputStream(out, append).use { fos ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        fos.write(buf, 0, n)
                        got += n
                        // Throttled to steps of more than 256 KiB. With full 64 KiB reads from
                        // zero, the fifth read (320 KiB) is the first to report.
                        if (got - lastReported > 256 * 1024) {
                            _state.value = VoskModelState.Downloading(got, total)
                            onProgress(got, total)
                            lastReported = got
                        }
                    }
                }
            }
            // Only checked when the total is known; with -1, any length is accepted.
            if (total > 0 && got != total) throw IllegalStateException("download incomplete")
        } finally {
            conn.disconnect()
        }
    }

    private fun unzip(zip: File, root: File) {
        // The trailing separator stops a sibling folder whose name merely begins with the root's
        // name from passing the prefix check.
        val rootPath = root.canonicalPath + File.separator
        zip.inputStream().buffered().let { ZipInputStream(it) }.use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val out = File(root, entry.name)
                // Entries that resolve outside root, such as "../x", throw and abort the whole
                // unzip.
                if (!out.canonicalPath.startsWith(rootPath)) throw IllegalStateException("bad zip entry ${entry.name}")
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zin.copyTo(it) }
                }
            }
        }
    }

    /**
     * Double-checked locking: a fast return of the cached model, then creation under the lock. A
     * failed load caches nothing and returns null, so later calls try again.
     */
    fun load(context: Context): Model? {
        model?.let { return it }
        val ready = refresh(context) as? VoskModelState.Ready ?: return null
        synchronized(this) {
            if (model == null) {
                model = try {
                    LibVosk.setLogLevel(LogLevel.WARNINGS)
                    Model(ready.dir.absolutePath)
                } catch (t: Throwable) {
                    Log.w(TAG, "model load failed", t); null
                }
            }
            return model
        }
    }

    /** Main recognizer: unconstrained, word timings, 3-deep alternatives. */
    private fun newMain(m: Model, sampleRate: Float): Recognizer =
        Recognizer(m, sampleRate).apply {
            setMaxAlternatives(3)
            setWords(true)
        }

    /** Grammar recognizer: same acoustic model, closed word list. */
    private fun newGrammar(m: Model, sampleRate: Float): Recognizer? = try {
        // Returns null on failure, and callers treat the grammar recognizer as optional.
        Recognizer(m, sampleRate, VoskAudio.GRAMMAR).apply { setWords(true) }
    } catch (t: Throwable) {
        Log.w(TAG, "grammar recognizer failed", t)
        null
    }

    /**
     * Pre-build the 16 kHz recognizers so the first mic tap doesn't pay
     * construction cost. Runs on a background thread; safe to call repeatedly.
     */
    fun warm(context: Context) {
        if (!warming.compareAndSet(false, true)) return
        val app = context.applicationContext
        thread(name = "kirti-vosk-warm") {
            try {
                // Returns when no model is ready, and the finally block still clears warming.
                val m = load(app) ?: return@thread
                val t0 = System.currentTimeMillis()
                // Recognizers are built outside the lock; if another thread has filled a slot by
                // then, the new instance is closed instead of overwriting it.
                val main = if (synchronized(this) { warmMain } == null) newMain(m, 16000f) else null
                val grammar = if (synchronized(this) { warmGrammar } == null) newGrammar(m, 16000f) else null
                synchronized(this) {
                    if (main != null) {
                        if (warmMain == null) warmMain = main else main.close()
                    }
                    if (grammar != null) {
                        if (warmGrammar == null) warmGrammar = grammar else grammar.close()
                    }
                }
                Log.i(TAG, "warm recognizers ready in ${System.currentTimeMillis() - t0} ms")
            } catch (t: Throwable) {
                Log.w(TAG, "warm failed", t)
            } finally {
                warming.set(false)
            }
        }
    }

    /**
     * The two recognizers one session needs at [sampleRate]: main (unconstrained,
     * alternatives, words) and grammar (closed word list). Uses the warmed
     * instances when the rate is 16 kHz, otherwise builds fresh.
     */
    internal fun takeRecognizers(
        context: Context, sampleRate: Int,
    ): Pair<Recognizer, Recognizer?>? {
        val m = load(context) ?: return null
        // Only 16 kHz requests can use the warm slots, because warm builds them at 16000.
        if (sampleRate == 16000) {
            val taken = synchronized(this) {
                val main = warmMain; val grammar = warmGrammar
                warmMain = null; warmGrammar = null
                // Both slots are emptied so no other session receives the same instances.
                if (main != null) main to grammar else null
            }
            if (taken != null) {
                warm(context) // refill for the next tap
                // A missing warmed grammar recognizer is built now at the requested rate.
                return taken.first to (taken.second ?: newGrammar(m, sampleRate.toFloat()))
            }
        }
        val recognizer = newMain(m, sampleRate.toFloat())
        val grammar = newGrammar(m, sampleRate.toFloat())
        // After a fresh 16 kHz build, warming starts so the next tap finds a ready pair.
        if (sampleRate == 16000) warm(context)
        return recognizer to grammar
    }
}
