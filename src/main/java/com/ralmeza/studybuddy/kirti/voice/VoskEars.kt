package com.ralmeza.studybuddy.kirti.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.data.ErrorReporter
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.SttEngine
import com.ralmeza.studybuddy.voice.ListenAction
import com.ralmeza.studybuddy.voice.ListenPolicy
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.vosk.Recognizer

/**
 * On-device Vosk recognizer. In one-shot mode each [listen] call captures one
 * utterance and the loop exits after delivering it. On the echo-cancelled live
 * mic ([continuous]) the loop outlives every turn and forwards to whichever
 * listener is current.
 */
class VoskEars(
    private val context: Context,
    private val wav: File? = null,
    /** Pass `false` to force the classic [MicSource] (no echo canceller). */
    private val echoCancel: Boolean = true,
) : KirtiEars {
    override val engine = SttEngine.VOSK

    private val main = Handler(Looper.getMainLooper())
    private val current = AtomicReference<EarsListener?>(null)
    @Volatile private var loopThread: Thread? = null
    @Volatile private var running: AtomicBoolean? = null

    /** Wall time at which the first chunk of the current listen was read. */
    @Volatile var firstAudioAt: Long = 0L
        private set

    @Volatile private var listenCalledAt = 0L

    /** Only the echo-cancelled live mic supports barge-in. */
    override val supportsBargeIn: Boolean get() = continuous

    /** The echo-cancelled live mic keeps one loop running across turns. */
    override val continuous: Boolean get() = wav == null && echoCancel

    /** Vocabulary update waiting for the next safe point in the loop. */
    @Volatile private var pendingGrammar: String? = null
    @Volatile private var baseWords: List<String> = emptyList()
    @Volatile private var turnWords: List<String> = emptyList()

    /**
     * Question context for spoken choice and spelling hints; blank counts as
     * none. It is used only after a complete utterance.
     */
    @Volatile private var question: String? = null

    /**
     * Wall time after which buffered audio is replayed into the recognizers
     * at the next loop pass. 0 = off.
     */
    @Volatile private var refocusFrom = 0L

    override fun refocus(fromWall: Long) { refocusFrom = fromWall }

    override fun vocabulary(base: List<String>?, turn: List<String>?) {
        if (base != null) baseWords = base
        if (turn != null) turnWords = turn
        // Rebuilt from both lists on every call, with turn words first. The loop applies it later,
        // between utterances.
        val next = VoskAudio.grammar(turnWords + baseWords)
        synchronized(this) { pendingGrammar = next }
    }

    override fun turnVocabulary(hints: List<String>, question: String?) {
        // A blank question is stored as null.
        this.question = question?.takeIf { it.isNotBlank() }
        vocabulary(base = null, turn = VoiceBias.turnWords(hints, question))
    }

    /**
     * Start capturing. In [continuous] mode a running loop is reused and just
     * forwards to the new listener; otherwise any previous loop is stopped and
     * a fresh one opens the mic.
     */
    override fun listen(listener: EarsListener) {
        listenCalledAt = System.currentTimeMillis()
        // Cleared so the first chunk read after this call sets it, even when a running loop is
        // reused.
        firstAudioAt = 0L
        val alive = running?.get() == true
        current.set(listener) // the loop forwards to whoever holds this now
        // A reused loop keeps its policy, detector and quiet timer across turns.
        if (continuous && alive) {
            Log.i("KirtiVosk", "listen: reuse running mic loop (0 ms restart)")
            return
        }
        stop()
        // Give the old capture thread a moment to exit before a new one reads the mic.
        loopThread?.takeIf { it.isAlive }?.runCatching { join(STOP_WAIT_MS) }
        // stop() just cleared current, so the listener is set again before the new loop starts;
        // without this the fresh loop would deliver to null in continuous mode.
        current.set(listener)
        val flag = AtomicBoolean(true)
        // Each loop owns its own flag, so stop() ends only this loop, and posts still queued from
        // an older loop check that loop's cleared flag and are dropped.
        running = flag
        loopThread = thread(name = "kirti-vosk") { loop(flag, listener) }
    }

    private fun loop(flag: AtomicBoolean, first: EarsListener) {
        // Continuous mode delivers to the current listener; one-shot keeps the
        // one this thread was started with.
        val target = { if (continuous) current.get() else first }
        var opened: PcmSource? = null
        var pair: Pair<Recognizer, Recognizer?>? = null
        try {
            val t0 = System.currentTimeMillis()
            if (MicReader.enabled && wav == null) {
                // Raised priority only for a live mic read through MicReader.
                runCatching { android.os.Process.setThreadPriority(-4) }
            }
            val state = VoskModels.refresh(context)
            crumb("listen start: model=${state::class.java.simpleName} echoCancel=$echoCancel ${AudioFx.summary()}")
            // The ready-model check applies only to the live mic.
            if (wav == null && state !is VoskModelState.Ready) {
                // Posted with the flag, so the failure is dropped if stop() ran meanwhile.
                post(flag) { target()?.onFailure?.invoke(MODEL_DOWNLOADING) }
                return
            }
            var mic: PcmSource = if (wav != null) WavSource(wav.readBytes()) else openMic()
            opened = mic
            pair = try {
                VoskModels.takeRecognizers(context, mic.rate)
            } catch (t: Throwable) {
                crumb("recognizer init failed: ${t.javaClass.simpleName} ${t.message}")
                null
            }
            if (pair == null) {
                // Don't report a download when the model is actually ready.
                post(flag) {
                    target()?.onFailure?.invoke(
                        if (VoskModels.isReady(context)) "Your buddy could not start listening. You can type your answer."
                        else MODEL_DOWNLOADING,
                    )
                }
                return
            }
            Log.i("KirtiVosk", "mic loop up in ${System.currentTimeMillis() - t0} ms (${effectsOf(mic)}, continuous=$continuous, reader=${mic is MicReader})")
            crumb("mic loop up (${effectsOf(mic)}, continuous=$continuous, grammar=${pair.second != null}, reader=${mic is MicReader})")
            val (main, grammar) = pair
            val policy = ListenPolicy()
            val detector = EndpointDetector()
            // 3200 bytes is 100 ms of 16-bit mono at 16 kHz (32,000 bytes/s). Slower sources get
            // 1600-byte reads.
            val buf = ByteArray(if (mic.rate >= RATE) CHUNK_BYTES else 1600)
            // Recent mic chunks for the refocus replay.
            val recent = ArrayDeque<Pair<Long, ByteArray>>()
            val room = RoomLevel()
            // Soft-speech gain only on the echo-cancelled live mic.
            val gain = if (wav == null && echoCancel) SoftGain() else null
            var lastChunkAt = System.currentTimeMillis()
            var totalBytes = 0L
            var fedMs = 0L
            var speechStartMs = 0L
            var quietSince = 0L
            var lastPartial = ""
            var ended = false
            var partialLogged = false
            while (flag.get() && !ended) {
                // Refocus: drop the recognizers' pending audio and replay only
                // the chunks captured after the cutoff.
                val refocusCutoff = refocusFrom
                if (refocusCutoff > 0) {
                    // Cleared before replaying so one refocus request replays only once.
                    refocusFrom = 0
                    // The final results are discarded; the call only flushes audio the recognizers
                    // were still holding.
                    runCatching { main.finalResult; grammar?.finalResult }
                    var n = 0
                    // recent is filled only in continuous mode, so a one-shot loop replays nothing
                    // here.
                    for ((chunkAt, chunk) in recent) if (chunkAt > refocusCutoff) {
                        main.acceptWaveForm(chunk, chunk.size)
                        grammar?.acceptWaveForm(chunk, chunk.size)
                        // Replayed audio is fed again, so it is counted again in fedMs, which
                        // toWall uses to map word offsets to wall time.
                        fedMs += VoskAudio.ms(chunk.size.toLong(), mic.rate)
                        n++
                    }
                    detector.reset()
                    Log.i("KirtiVosk", "refocus: replayed $n chunks from ${System.currentTimeMillis() - refocusCutoff} ms ago")
                    speechStartMs = refocusCutoff
                    lastPartial = ""
                }

                // Apply fresh vocabulary only while no speech is in progress.
                if (grammar != null && !detector.hasSpeech) {
                    synchronized(this) { pendingGrammar.also { pendingGrammar = null } }?.let {
                        val tG = System.currentTimeMillis()
                        runCatching { GrammarSwitch.apply(GrammarSwitch.of(grammar), it) }
                            .onFailure { e -> Log.w("KirtiVosk", "setGrammar failed", e) }
                        Log.i("KirtiVosk", "grammar updated in ${System.currentTimeMillis() - tG} ms")
                        crumb("grammar switch (${System.currentTimeMillis() - tG} ms)")
                    }
                }
                val n = mic.read(buf)
                if (n > 0 && firstAudioAt == 0L) {
                    firstAudioAt = System.currentTimeMillis()
                    Log.i("KirtiVosk", "first audio ${firstAudioAt - listenCalledAt} ms after listen()")
                }
                if (n > 0) {
                    lastChunkAt = System.currentTimeMillis()
                } else {
                    // Watchdog: a live mic that stops delivering audio is
                    // closed and reopened.
                    if (n == 0 && wav == null &&
                        System.currentTimeMillis() - lastChunkAt > MIC_STALL_MS
                    ) {
                        crumb("watchdog: mic gave no audio for ${System.currentTimeMillis() - lastChunkAt} ms; reopening it")
                        runCatching { mic.close() }
                        mic = openMic()
                        opened = mic
                        // Restarting the stall clock gives the reopened mic a full MIC_STALL_MS
                        // before it can be reopened again.
                        lastChunkAt = System.currentTimeMillis()
                        continue
                    }
                    // Avoids a busy spin while the source has no data.
                    if (n == 0) Thread.sleep(10)
                }
                val finalResult: String?
                val offsetMs: Long
                if (n < 0) { // end of feed
                    offsetMs = VoskAudio.ms(totalBytes, mic.rate)
                    finalResult = main.finalResult
                    ended = true
                } else {
                    // Empty reads skip the rest of the pass, including the quiet check.
                    if (n == 0) continue
                    totalBytes += n
                    offsetMs = VoskAudio.ms(totalBytes, mic.rate)
                    val chunkDb = VoskAudio.dbfs(buf, n)
                    room.onChunk(chunkDb, System.currentTimeMillis())
                    val level = VoskAudio.levelOf(chunkDb)
                    post(flag) { target()?.onLevel?.invoke(level) }
                    detector.onLevel(level, offsetMs)
                    // Gain runs after the level, room and detector have seen the chunk, so they
                    // measure raw audio. The recognizers and the replay buffer get the gained
                    // audio.
                    gain?.process(buf, n)
                    if (continuous) {
                        val chunkWall = System.currentTimeMillis()
                        // buf is reused by the next read, so the chunk is copied and trimmed to n
                        // bytes.
                        recent.addLast(chunkWall to buf.copyOf(n))
                        // Keeps at most 30 chunks, about 3 s at 100 ms per chunk.
                        while (recent.size > RECENT_CHUNKS) recent.removeFirst()
                    }
                    fedMs += VoskAudio.ms(n.toLong(), mic.rate)
                    val finalMain = main.acceptWaveForm(buf, n)
                    grammar?.acceptWaveForm(buf, n)
                    // acceptWaveForm returns true when Vosk itself ends an utterance, so result
                    // holds the finished text.
                    if (finalMain) {
                        finalResult = main.result
                    } else {
                        val p = VoskJson.partial(main.partialResult)
                        // The utterance started slightly before its first partial decoded.
                        if (p.isNotEmpty() && !detector.hasSpeech) {
                            // speechStartMs is wall time, unlike offsetMs, which counts fed audio.
                            speechStartMs = System
                                .currentTimeMillis() - PARTIAL_LAG_MS
                        }
                        detector.onPartial(p, offsetMs)
                        if (p != lastPartial && p.isNotEmpty()) {
                            // One crumb per utterance, not one per partial.
                            if (!partialLogged) {
                                crumb("partial '$p'")
                                partialLogged = true
                            }
                            post(flag) { target()?.onPartial?.invoke(p) }
                            lastPartial = p
                        }
                        // The detector's endpoint is checked first; the MAX_UTTERANCE_MS cap only
                        // applies while speech is open.
                        finalResult = if (detector.shouldFinalize(offsetMs)) {
                            main.finalResult
                        } else if (detector.hasSpeech && speechStartMs > 0 &&
                            System.currentTimeMillis() - speechStartMs > MAX_UTTERANCE_MS
                        ) {
                            // An utterance that stays open too long is finalized anyway.
                            crumb("watchdog: utterance open ${System.currentTimeMillis() - speechStartMs} ms; finalizing")
                            main.finalResult
                        } else {
                            null
                        }
                    }
                }
                if (finalResult != null) {
                    val endedAt = System.currentTimeMillis()
                    // Wall time of the actual speech end, not of this poll.
                    val wordEndedAt = if (detector.hasSpeech) {
                        // Shifts back by the audio fed since speech ended. For example, endedAt
                        // 10,000, offsetMs 5,000 and speechEndAt 4,400 give 9,400.
                        endedAt - (offsetMs - detector.speechEndAt)
                    } else {
                        endedAt
                    }
                    val pick = Utterance.pick(VoskJson.alternatives(finalResult), lastPartial)
                    // The grammar recognizer is finalized only if the main result picked
                    // something, speech was detected, or the feed ended; otherwise it keeps its
                    // pending audio.
                    val grammarFinal = if ((pick.isEmpty() && !detector.hasSpeech && !ended) || grammar == null) {
                        null
                    } else {
                        grammar.finalResult
                    }
                    // Takes the first non-blank grammar alternative and prefers per-word
                    // confidence over the alternative's own score.
                    val grammarHead = VoskJson.alternatives(grammarFinal).firstOrNull { !it.text.isBlank() }
                    val grammarAlt = grammarHead?.let {
                        SttAlt(it.text, VoskJson.wordConfidence(grammarFinal) ?: it.confidence)
                    }
                    val answerWords = answerWords()
                    val question = this.question
                    val promptWords = turnWords.mapNotNull(VoskAudio::cleanPhrase).toSet()
                    val (chosen, grammarPicked) = Utterance.choose(
                        pick,
                        grammarAlt,
                        answerWords,
                        turnWords = promptWords,
                    ) { phrase ->
                        VoiceBias.fits(phrase, question, answerWords)
                    }
                    val alts = if (VoiceBias.spelling(question)) {
                        VoiceBias.spelled(chosen, grammarAlt)
                    } else {
                        VoiceBias.choiceFirst(chosen, grammarAlt, question)
                    }
                    if (grammarAlt != null && pick.isNotEmpty() &&
                        !VoiceBias.fits(grammarAlt.text, question, answerWords)
                    ) {
                        crumb("grammar '${grammarAlt.text}' does not fit the question; kept '${pick.first().text}'")
                    }
                    var speechOnset = if (speechStartMs > 0) speechStartMs else wordEndedAt
                    val fedAt = fedMs
                    // Word offsets (seconds into the fed audio) to wall time.
                    val toWall = { offsetSec: Double -> endedAt - (fedAt - (offsetSec * 1000).toLong()) }
                    val mainWords = VoskJson.words(finalResult, toWall)
                    val grammarWords = VoskJson.words(grammarFinal, toWall)
                    val words = mainWords.ifEmpty { grammarWords }.takeIf { it.isNotEmpty() }
                    // SNR over the recognized words' span, else over a window
                    // ending now; a WAV feed has no room to measure.
                    val snr: Double? = if (wav == null) {
                        // Pads 100 ms before the first word. The fallback starts at least 1,500 ms
                        // before endedAt, or at the speech onset if that is earlier, minus another
                        // 200 ms.
                        words?.let { room.snr(it.minOf { w -> w.startAt } - 100, it.maxOf { w -> w.endAt }) }
                            ?: room.snr(minOf(speechOnset, endedAt - FALLBACK_WINDOW_MS) - 200, endedAt)
                    } else {
                        null
                    }
                    if (speechStartMs <= 0 && words != null) {
                        // Used only when no partial set an onset. It is capped so the onset never
                        // lies after endedAt.
                        speechOnset = words.minOf { it.startAt }.coerceAtMost(endedAt)
                    }
                    val heard = Utterance.heard(
                        alts,
                        "vosk",
                        wordEndedAt,
                        endedAt,
                        speechOnset,
                        grammarPicked,
                        mainWords,
                        grammarWords,
                    )?.copy(snrDb = snr)
                    detector.reset()
                    val tLag = if (wav == null) micLag(mic) else "-"
                    if (heard != null) {
                        val snrText = snr?.let { "%.1f".format(it) } ?: "-"
                        val gainText = gain?.let { "%.0f".format(it.gainDb) } ?: "-"
                        crumb("final '${heard.text}' snr=$snrText dB gain=$gainText dB grammarPicked=$grammarPicked $tLag")
                    }
                    // The policy decides whether this transcript is delivered at all; a final
                    // result can still be logged above without reaching the listener.
                    if (heard != null && policy.onTranscript(heard.text)) {
                        val fields = alts.map { "${it.text}:${"%.2f".format(it.confidence)}" }
                        Log.i("KirtiVosk", "heard '${heard.text}' alts=$fields grammarPicked=$grammarPicked snr=$snr $tLag")
                        if (!continuous) {
                            // One-shot: deliver terminally and mark dead so
                            // nothing else reaches the listener.
                            flag.set(false)
                            val listener = target()
                            post(null) { listener?.onResult?.invoke(heard) }
                            // Returning still runs the finally block, which closes the mic and
                            // both recognizers.
                            return
                        }
                        post(flag) { target()?.onResult?.invoke(heard) }
                    }
                    lastPartial = ""
                    // Restarts the quiet timer at each final result.
                    quietSince = offsetMs
                    partialLogged = false
                    speechStartMs = 0L
                }
                // After QUIET_MS without speech, the policy decides whether to prompt again.
                if (!detector.hasSpeech && offsetMs - quietSince > QUIET_MS) {
                    if (policy.onQuiet() == ListenAction.PROMPT_AGAIN) {
                        post(flag) { target()?.onQuiet?.invoke() }
                    }
                    // Resets the timer, so the policy is asked at most once per QUIET_MS of
                    // silence.
                    quietSince = offsetMs
                }
            }
            // A one-shot result clears the flag before returning, so a WAV feed that ends with the
            // flag still set never delivered anything.
            if (wav != null && flag.get()) {
                post(flag) { target()?.onFailure?.invoke("The WAV had no words Kirti could hear.") }
            }
        } catch (_: SecurityException) {
            crumb("listen failed: no mic permission")
            post(flag) { target()?.onFailure?.invoke("Your buddy needs the microphone permission.") }
        } catch (e: IllegalStateException) {
            Log.w("KirtiVosk", "listen failed", e)
            crumb("listen failed: ${e.message}")
            post(flag) {
                target()?.onFailure?.invoke(
                    if (wav != null) "WAV feed failed: ${e.message}" else "The microphone is busy.",
                )
            }
        } catch (t: Throwable) {
            // Any other failure must still reach the listener rather than
            // silently killing the capture thread.
            Log.w("KirtiVosk", "listen failed", t)
            crumb("listen failed: ${t.javaClass.simpleName} ${t.message}")
            ErrorReporter.logError("Kirti listening failed", t)
            post(flag) { target()?.onFailure?.invoke("Listening stopped. You can type your answer.") }
        } finally {
            runCatching { opened?.close() }
            runCatching { pair?.first?.close() }
            runCatching { pair?.second?.close() }
            // Marks the loop dead, so the next listen() starts a new one instead of reusing it.
            flag.set(false)
        }
    }

    private fun openMic(): PcmSource {
        val source = openRawMic()
        return if (MicReader.enabled) MicReader(source, CHUNK_BYTES) else source
    }

    private fun openRawMic(): PcmSource {
        // Debug virtual mic takes precedence.
        DebugMic.source()?.let {
            crumb("virtual mic (debug) at ${DebugMic.gainDb} dB")
            return it
        }
        if (!echoCancel) return MicSource(RATE, false)
        // Echo-cancelled mic; any failure other than a missing permission
        // falls back to the classic mic and turns always-listening off.
        return try {
            MicSource(RATE, true)
        } catch (e: SecurityException) {
            // A missing permission is rethrown so it reaches the loop's permission message rather
            // than falling back.
            throw e
        } catch (t: Throwable) {
            crumb("always-listening mic failed (${t.javaClass.simpleName} ${t.message}); falling back to the 0.2.3 mic")
            // Falling back also turns always-listening off globally, not only for this loop.
            KirtiServices.setAlwaysListen(false)
            MicSource(RATE, false)
        }
    }

    private fun crumb(msg: String) = CrashLog.crumb("voice", msg)

    private fun effectsOf(s: PcmSource): String = when (s) {
        is MicReader -> s.effects
        is MicSource -> s.effects
        is WavSource -> "wav"
        else -> "virtual" // DebugMic feed (never wrapped)
    }

    /** Reader backlog and dropped audio since the last report, as one crumb field. */
    private fun micLag(s: PcmSource): String {
        val rd = s as? MicReader
        val backlog = rd?.maxBacklogMs ?: 0L
        val dropped = (rd?.droppedMs ?: 0L) + DebugMic.takeDroppedMs()
        // Stats are reset, so each report covers only the time since the last one.
        rd?.resetStats()
        return "backlogMs=$backlog micDropMs=$dropped"
    }

    /** Cleaned turn and base vocabulary. */
    private fun answerWords(): Set<String> = (turnWords + baseWords)
        .mapNotNull(VoskAudio::cleanPhrase)
        .toSet()

    /** Deliver on main, but never after stop() or a newer loop replaced this
     *  loop's flag (a loop that ended by itself still delivers its failure);
     *  a null flag always delivers. */
    private fun post(flag: AtomicBoolean?, block: () -> Unit) =
        main.post { if (flag == null || flag.get() || running === flag) block() }

    override fun stop() {
        // The loop sees the cleared flag at its next pass and exits; its finally block closes the
        // mic.
        running?.set(false)
        running = null
        // A loop still finishing must not reach the next listener.
        current.set(null)
    }

    override fun release() {
        stop()
    }

    companion object {
        private const val CHUNK_BYTES = 3200 // ~100 ms @ 16 kHz
        private const val QUIET_MS = 7000L
        /** VAD onset lag assumed when the first partial arrives. */
        private const val PARTIAL_LAG_MS = 300L
        private const val STOP_WAIT_MS = 500L
        /** Refocus replay buffer: ~3 s of 100 ms chunks. */
        private const val RECENT_CHUNKS = 30
        const val MODEL_DOWNLOADING =
            "Your buddy's voice is still downloading. You can type your answer for now."
        private const val FALLBACK_WINDOW_MS = 1500L
        const val RATE = 16000
        private const val MIC_STALL_MS = 3000L
        private const val MAX_UTTERANCE_MS = 15000L
    }
}
