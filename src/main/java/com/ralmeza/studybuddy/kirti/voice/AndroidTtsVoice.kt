package com.ralmeza.studybuddy.kirti.voice

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.ralmeza.studybuddy.kirti.KVoiceSettings
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [KirtiVoice] backed by Android's [TextToSpeech] engine, preferring voices that need no network connection.
 *
 * Successive [enqueue] calls are queued with QUEUE_ADD, so sentences play back to back.
 *
 * Each instance owns its own engine, so each call site can apply its own settings. [shared] returns a
 * process-wide instance for callers that explicitly opt into the singleton.
 */
class AndroidTtsVoice(context: Context, settings: KVoiceSettings = KVoiceSettings()) : KirtiVoice {

    /**
     * Engine and progress callbacks are posted to this handler, so ready, failed, pending and
     * callbacks are updated on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ready = false
    private var settings: KVoiceSettings = settings
    /** Playback volume in [0..1], passed with each utterance. */
    @Volatile private var volume = 1f

    /**
     * Set when the engine failed to start: later sentences complete immediately instead of leaving a caller
     * waiting on an [onDone] that nobody will fire.
     */
    private var failed = false
    private val pending = arrayListOf<Triple<String, () -> Unit, () -> Unit>>()

    /**
     * Utterance id to (onStart, onDone). finish removes the entry before running onDone, so onDone
     * fires at most once per id, and never after stop has cleared the map.
     */
    private val callbacks = HashMap<String, Pair<() -> Unit, () -> Unit>>()
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { code ->
        main.post {
            ready = code == TextToSpeech.SUCCESS
            failed = !ready
            if (ready) applySettings()
            else _status.value = TtsStatus.NO_ENGINE
            // Sentences parked while the engine was binding: speak them now, or complete them if it failed.
            pending.toList().also { pending.clear() }.forEach { (text, onStart, onDone) ->
                if (ready) enqueue(text, onStart, onDone) else onDone()
            }
        }
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                main.post { utteranceId?.let { callbacks[it] }?.first?.invoke() }
            }

            override fun onDone(utteranceId: String?) {
                finish(utteranceId)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                finish(utteranceId)
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                finish(utteranceId)
            }
        })
    }

    // Completion fires on a TTS binder thread — hop back to main so callbacks touch no locks.
    private fun finish(id: String?) = main.post { id?.let { callbacks.remove(it) }?.second?.invoke() }

    /**
     * Gives each utterance a unique id ("kirti-1", "kirti-2", …), so a late event from an
     * utterance dropped by stop finds no entry.
     */
    private val generation = AtomicInteger(0)

    /** Voice for the configured locale, plus the child pace and pitch. */
    private fun applySettings() {
        // A blank locale setting falls back to en-IN.
        val locale = Locale.forLanguageTag(settings.locale.ifBlank { "en-IN" })
        // Fastest offline voice that exactly matches the locale's language and country.
        val picked = runCatching {
            tts.voices
                ?.filter { it.locale.language == locale.language && it.locale.country == locale.country && !it.isNetworkConnectionRequired }
                ?.minByOrNull { it.latency }
        }.getOrNull()

        // Non-negative results mean the language is usable. A throwing engine counts as not
        // supported.
        val availability = runCatching { tts.isLanguageAvailable(locale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
        _status.value = when {
            picked != null || availability >= 0 -> TtsStatus.READY
            availability == TextToSpeech.LANG_MISSING_DATA -> TtsStatus.MISSING_DATA
            else -> TtsStatus.MISSING_DATA
        }

        if (picked != null) tts.setVoice(picked) else {
            val r = tts.setLanguage(locale)
            // If the locale is missing data or unsupported, fall back to plain English.
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) tts.setLanguage(Locale.UK)
        }
        // Comprehension pace: [CHILD_PACE] multiplies whatever the caller's base rate is.
        tts.setSpeechRate(childRate(settings.rate))
        // Pitch is clamped to 0.5..1.6 whatever the settings hold.
        tts.setPitch(settings.pitch.coerceIn(0.5f, 1.6f))
    }

    override fun configure(settings: KVoiceSettings) {
        this.settings = settings
        if (ready) applySettings()
    }

    /** Volume clamped to [0..1]. */
    override fun setVolume(volume: Float) { this.volume = volume.coerceIn(0f, 1f) }

    override fun speak(text: String, onDone: () -> Unit) {
        stop() // a fresh speak replaces anything queued: never stack an old sentence after a new one
        enqueue(text, {}, onDone)
    }

    override fun enqueue(text: String, onStart: () -> Unit, onDone: () -> Unit) {
        // Completes at once on the caller's thread; onStart never fires.
        if (failed) return onDone()
        // While the engine binds, park the sentence rather than dropping it. If the engine never binds,
        // complete the parked callback after a timeout instead of hanging forever.
        if (!ready) {
            Triple(text, onStart, onDone).also { p ->
                pending += p
                // After 4 s, onDone runs only if the sentence is still parked. If binding already
                // drained it, or stop cleared it, remove returns false and nothing fires.
                main.postDelayed({ if (pending.remove(p)) onDone() }, 4_000)
            }
            return
        }
        val id = "kirti-" + generation.incrementAndGet()
        // Speech rate per utterance, measured from start to done (queue wait excluded) and logged:
        // wpm = 60_000·words / ms.
        val words = text.trim().split(Regex("\\s+")).count { w -> w.any { it.isLetterOrDigit() } }
        // Stays 0 if onStart never ran, and then the t0 > 0 check skips the log.
        var t0 = 0L
        callbacks[id] = Pair({ t0 = SystemClock.elapsedRealtime(); onStart() }) {
            val ms = SystemClock.elapsedRealtime() - t0
            // Example: 12 words over 4_000 ms log wpm = 60_000·12 / 4_000 = 180. The ms > 300
            // guard keeps the divisor above zero.
            if (t0 > 0 && ms > 300) Log.i("KirtiTts", "words=$words ms=$ms wpm=${60_000 * words / ms} rate=${childRate(settings.rate)}")
            onDone()
        }
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        // A rejected speak still completes through finish, so the caller's onDone is not lost.
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, params, id) != TextToSpeech.SUCCESS) finish(id)
    }

    override fun stop() {
        callbacks.clear() // queued callbacks die with the queue — their onDone must NOT fire
        pending.clear()
        if (ready) tts.stop()
    }

    override fun release() {
        // The process-wide instance must outlive any one caller: releasing it only stops it, never shuts it down.
        if (this === sharedInstance) return stop()
        stop()
        tts.shutdown()
    }

    companion object {
        /** Intent action for installing system TTS voice data. */
        const val ACTION_INSTALL = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
        private val _status = MutableStateFlow(TtsStatus.CHECKING)
        /** Observable engine state, e.g. so a screen can tell when voice data is missing. */
        val status: StateFlow<TtsStatus> = _status

        /** Overrides [CHILD_PACE] when set. */
        @Volatile var debugPace: Float? = null

        /** Multiplier applied to the caller's base speech rate. */
        const val CHILD_PACE = 0.7f

        /**
         * Example: rate 1.0 gives 0.7. Rate 2.0 gives 1.4, clamped to 1.3. Rate 0.5 gives 0.35,
         * raised to 0.5.
         */
        fun childRate(rate: Float): Float = (rate * (debugPace ?: CHILD_PACE)).coerceIn(0.5f, 1.3f)

        /** Process-wide instance returned by [shared]. */
        @Volatile private var sharedInstance: AndroidTtsVoice? = null
        /**
         * Only the first caller's context and default settings build the instance. Later contexts
         * are ignored.
         */
        fun shared(context: Context): AndroidTtsVoice =
            sharedInstance ?: synchronized(this) {
                sharedInstance ?: AndroidTtsVoice(context.applicationContext).also { sharedInstance = it }
            }
    }
}
