package com.ralmeza.studybuddy.kirti.voice

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The opt-in, offline Supertonic model: download + unpack into app storage
 * on demand, verify a pinned sha256, then stay resident.
 *
 * For QA pre-loading the same files may be pushed to
 * <externalFilesDir>/tts/<NAME>/ via adb:
 *   adb push <dir> /sdcard/Android/data/<package>/files/tts/supertonic-3-int8/
 */
object BuddyVoiceModel {

    const val TAG = "BuddyVoice"

    /** Model directory name. */
    const val NAME = "supertonic-3-int8"

    /** Pinned sha256 of the zip. */
    const val SHA256 = "18d995ea8a85723f4aee1f748a2c4791cffd8bee0c895a0677cc79c71165d010"
    /**
     * Must equal the pinned zip's size; fetch uses it to skip a finished download.
     */
    const val ZIP_BYTES = 124_028_586L

    val FILES = listOf(
        "duration_predictor.int8.onnx",
        "text_encoder.int8.onnx",
        "vector_estimator.int8.onnx",
        "vocoder.int8.onnx",
        "tts.json",
        "unicode_indexer.bin",
        "voice.bin",
    )

    /** Download sources, tried in order; a partial file is resumed with a Range request. */
    val URLS = listOf("https://models.example/static/vosk/$NAME.zip")

    private val _state = MutableStateFlow<BuddyVoiceModelState>(BuddyVoiceModelState.Missing)
    val state: StateFlow<BuddyVoiceModelState> = _state

    private val busy = AtomicBoolean(false)

    // When set, capable(context) returns true regardless of the device's memory.
    @Volatile
    var debugForce = false

    fun dir(context: Context): File = File(context.filesDir, "tts/$NAME")

    private fun pushedDir(context: Context): File? =
        context.getExternalFilesDir(null)?.let { File(it, "tts/$NAME") }

    /**
     * Cheap presence refresh. Checks filesDir (normal install) and the adb
     * pushed dir (external storage, loaded in place, no copy). Never downgrades
     * an in-flight download.
     */
    fun refresh(context: Context): BuddyVoiceModelState {
        val s = _state.value
        // Does not overwrite in-flight progress with a presence check.
        if (s is BuddyVoiceModelState.Downloading || s is BuddyVoiceModelState.Unpacking) return s
        val inApp = dir(context)
        val pushed = pushedDir(context)
        val resolved = when {
            File(inApp, ".ready").exists() -> BuddyVoiceModelState.Ready(inApp)
            // The pushed directory needs every listed file but no marker and no checksum.
            pushed != null && FILES.all { File(pushed, it).exists() } -> BuddyVoiceModelState.Ready(pushed)
            // Keeps Failed or Queued instead of resetting them to Missing.
            s is BuddyVoiceModelState.Failed || s is BuddyVoiceModelState.Queued -> s
            else -> BuddyVoiceModelState.Missing
        }
        _state.value = resolved
        return resolved
    }

    fun isReady(context: Context): Boolean = refresh(context) is BuddyVoiceModelState.Ready

    /** Marks a missing or failed model as queued for install. */
    internal fun markQueued() {
        // Never overrides Ready or an install in progress.
        if (_state.value is BuddyVoiceModelState.Missing || _state.value is BuddyVoiceModelState.Failed) {
            _state.value = BuddyVoiceModelState.Queued
        }
    }

    /** Surfaces an install failure reported from outside [install]. */
    internal fun markFailed(message: String) {
        _state.value = BuddyVoiceModelState.Failed(message)
    }

    /** Download the zip, verify the sha256, unpack. Throws on any failure. */
    fun install(context: Context) {
        if (refresh(context) is BuddyVoiceModelState.Ready) return
        // A concurrent caller returns at once without waiting or throwing, so the model may not be
        // Ready yet.
        if (!busy.compareAndSet(false, true)) return
        val app = context.applicationContext
        try {
            val parent = File(app.filesDir, "tts").apply { mkdirs() }
            val part = File(parent, "$NAME.zip.part")
            var lastError: Exception? = null
            var ok = false
            for (url in URLS) {
                try {
                    fetch(url, part)
                    verify(part)
                    ok = true
                    break
                } catch (e: Exception) {
                    lastError = e
                    Log.w(TAG, "download from $url failed: ${e.message}")
                    // Only a checksum failure discards the part file. Network errors keep it so
                    // the next source or the next install resumes with a Range request.
                    if (e is ChecksumException) part.delete()
                }
            }
            if (!ok) throw lastError ?: IllegalStateException("download failed")

            _state.value = BuddyVoiceModelState.Unpacking
            val out = dir(app)
            // Clears the old directory, including its marker, so stale files can't mix with the
            // new unpack.
            if (out.exists()) out.deleteRecursively()
            // Unpacks into tts/, so the zip must hold a top-level NAME directory; the check below
            // enforces this.
            unzip(part, parent)
            part.delete()
            if (FILES.any { !File(out, it).exists() }) {
                error("model files missing after unzip")
            }
            // The marker is written last and refresh trusts only the marker, so an interrupted
            // unpack never reads as Ready.
            File(out, ".ready").writeText(NAME)
            _state.value = BuddyVoiceModelState.Ready(out)
        } catch (e: Exception) {
            Log.w(TAG, "model install failed", e)
            _state.value = BuddyVoiceModelState.Failed(e.message ?: "download failed")
            throw e
        } finally {
            busy.set(false)
        }
    }

    private class ChecksumException(msg: String) : Exception(msg)

    private fun verify(zip: File) {
        val md = MessageDigest.getInstance("SHA-256")
        zip.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        if (!hex.equals(SHA256, ignoreCase = true)) {
            throw ChecksumException("sha256 mismatch")
        }
    }

    private fun fetch(url: String, out: File) {
        val have = if (out.exists()) out.length() else 0L
        // A part file of exactly this size is not fetched again; verify decides whether to keep or
        // delete it.
        if (have == ZIP_BYTES) return  // a prior session finished the bytes; verify owns the verdict
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
        var resume = false
        var total = -1L
        try {
            val code = conn.responseCode
            // 416 means the stored offset is past the end; the part is deleted so the next attempt
            // starts from zero, and the HTTP error still throws.
            if (code == 416) out.delete()
            if (code !in 200..299) error("HTTP $code")
            resume = code == 206 && have > 0   // a 200 means the server ignored Range: restart clean
            val len = conn.contentLengthLong
            // On a resume, content length counts only the remaining bytes. For example,
            // 100,000,000 bytes held plus a length of 24,028,586 gives a total of 124,028,586.
            // With no length the total is -1.
            total = if (len > 0) len + (if (resume) have else 0L) else -1L
            var done = if (resume) have else 0L
            _state.value = BuddyVoiceModelState.Downloading(done, total)
            conn.inputStream.use { input ->
                FileOutputStream(out, resume).use { stream ->
                    val buf = ByteArray(64 * 1024)
                    var lastEmit = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        stream.write(buf, 0, n)
                        done += n
                        // Emits progress about every 512 KiB instead of on every 64 KiB read.
                        if (done - lastEmit > 512 * 1024) {
                            lastEmit = done
                            _state.value = BuddyVoiceModelState.Downloading(done, total)
                        }
                    }
                }
            }
            // The size is checked only when the length was known; verify still catches a short
            // file.
            if (total > 0 && done != total) error("download incomplete")
        } finally {
            conn.disconnect()
        }
    }

    private fun unzip(zip: File, root: File) {
        // The trailing separator stops a sibling directory that shares the prefix from passing the
        // check.
        val canonicalRoot = root.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                val target = File(root, entry.name)
                // zip-slip guard: entries must resolve under root
                if (!target.canonicalPath.startsWith(canonicalRoot)) {
                    error("bad zip entry ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { zis.copyTo(it) }
                }
            }
        }
    }

    /** Floor gate on the device's total memory and low-RAM flag; false if it can't be read. */
    fun capable(context: Context): Boolean {
        if (debugForce) return true
        // Any error while reading memory info makes this return false.
        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
            val info = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
            BuddyVoiceRules.capable(info.totalMem, am.isLowRamDevice)
        }.getOrDefault(false)
    }
}
