package com.ralmeza.studybuddy.kirti.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.ralmeza.studybuddy.data.CrashLog
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The on-device Buddy voice. One engine per process; every native call runs
 * on this file's private single-thread executor, and the engine is released
 * again once it sits idle.
 */
object SupertonicEngine {
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "buddy-tts").apply { priority = Thread.NORM_PRIORITY }
    }
    // Runs coroutines on the engine's own thread.
    val dispatcher: ExecutorCoroutineDispatcher = exec.asCoroutineDispatcher()
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var tts: OfflineTts? = null
    @Volatile var broken = false; private set
    @Volatile var lastUse = 0L; private set
    @Volatile var loadMs = 0L; private set

    val loaded get() = tts != null

    /** Executor-thread only. Null means the phone voice carries this call. */
    private fun load(ctx: Context): OfflineTts? {
        tts?.let { return it }
        // Once set, by a failed load or disableForThisRun, no load is retried for the rest of the
        // process.
        if (broken) return null
        val st = BuddyVoiceModel.refresh(ctx) as? BuddyVoiceModelState.Ready ?: return null
        val d = st.dir.absolutePath
        val t0 = SystemClock.elapsedRealtime()
        return try {
            val conf = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    supertonic = OfflineTtsSupertonicModelConfig(
                        durationPredictor = "$d/duration_predictor.int8.onnx",
                        textEncoder = "$d/text_encoder.int8.onnx",
                        vectorEstimator = "$d/vector_estimator.int8.onnx",
                        vocoder = "$d/vocoder.int8.onnx",
                        ttsJson = "$d/tts.json",
                        unicodeIndexer = "$d/unicode_indexer.bin",
                        voiceStyle = "$d/voice.bin"
                    ),
                    numThreads = BuddyVoiceRules.threads(Runtime.getRuntime().availableProcessors()),
                    debug = false, provider = "cpu"
                )
            )
            OfflineTts(config = conf).also {
                tts = it
                loadMs = SystemClock.elapsedRealtime() - t0
                Log.i("BuddyVoice", "engine loaded in $loadMs ms (threads=${conf.model.numThreads})")
                CrashLog.crumb("BuddyVoice", "engine loaded ${loadMs}ms")
            }
        } catch (t: Throwable) {
            // A failed load disables the engine for the rest of this process.
            broken = true
            Log.w("BuddyVoice", "engine load failed; phone voice from now on", t)
            CrashLog.crumb("BuddyVoice", "engine load failed: ${t.message}")
            null
        }
    }

    /** Fire-and-forget warm-up (idempotent). */
    fun warm(context: Context) {
        val app = context.applicationContext
        if (!BuddyVoiceModel.capable(app)) return
        // lastUse moves only on a successful load; the timer is armed regardless and finds nothing
        // to release if loading failed.
        exec.execute { if (load(app) != null) lastUse = SystemClock.elapsedRealtime(); scheduleIdle() }
    }

    /** Blocking synth; call ONLY off main.
     *  Returns wav bytes + sample rate, or null. */
    fun synth(context: Context, text: String, sid: Int, speed: Float): Pair<ByteArray, Int>? {
        // load is executor-thread only, so callers run this on dispatcher.
        val engine = load(context.applicationContext) ?: return null
        lastUse = SystemClock.elapsedRealtime()
        val a = engine.generateWithConfig(text, GenerationConfig(
            speed = speed, sid = sid,
            numSteps = BuddyVoiceRules.NUM_STEPS,
            extra = mapOf("lang" to "en"))
        )
        // Re-touch on completion too, so the render time doesn't count as idle.
        lastUse = SystemClock.elapsedRealtime()
        scheduleIdle()
        // No audio counts as a failure, so the phone voice speaks instead.
        if (a.samples.isEmpty()) return null
        return Wav.encode(a.samples, a.sampleRate) to a.sampleRate
    }

    /** 10 min idle so Buddy unloads instead of pinning memory. */
    private const val IDLE_MS = 600_000L
    private fun scheduleIdle() {
        // The object itself is the token, so at most one release timer is pending, and this
        // replaces any earlier one, including idleSoon's.
        main.removeCallbacksAndMessages(this)
        // The uptime clock stops in deep sleep, so the check can fire late but not early; the
        // extra second keeps an on-time check past IDLE_MS.
        main.postAtTime(
            { exec.execute { releaseIfIdle() } }, this,
            SystemClock.uptimeMillis() + IDLE_MS + 1000
        )
    }
    private fun releaseIfIdle() {
        if (tts == null) return
        // If the engine was used during the wait, check again a full period from now instead of
        // releasing.
        if (SystemClock.elapsedRealtime() - lastUse < IDLE_MS) { scheduleIdle(); return }
        release("idle")
    }

    // After the session closes, release in a minute unless the engine was
    // used in the meantime; otherwise fall back to the normal idle timer.
    fun idleSoon() {
        main.removeCallbacksAndMessages(this)
        main.postAtTime({ exec.execute {
            val since = SystemClock.elapsedRealtime() - lastUse
            // This leaves five seconds of slack under SESSION_IDLE_MS: a use 3 s after this call
            // leaves 57 s idle and still releases.
            if (since >= 55_000L) release("session closed")
            else scheduleIdle()
        } }, this, SystemClock.uptimeMillis() + SESSION_IDLE_MS)
    }

    private fun release(why: String) {
        val t = tts ?: return
        // Cleared before the native release so a later load builds a new engine instead of
        // returning the released one.
        tts = null
        runCatching { t.release() }
        Log.i("BuddyVoice", "engine released ($why)")
    }

    fun disableForThisRun() { broken = true }

    fun releaseNow() { exec.execute { release("low memory") } }

    private const val SESSION_IDLE_MS = 60_000L
}
