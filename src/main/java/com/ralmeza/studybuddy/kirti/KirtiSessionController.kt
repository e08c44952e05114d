/*
 * Runs one spoken Kirti session and publishes everything the UI needs through a single state flow.
 * A turn comes from start, fixupAnswer or a streamed api reply; its words go into a SentenceQueue
 * for speech. When the queue finishes, onSpoken moves to LISTENING and opens the ears. Each final
 * the ears hear passes echo, loudness and barge-in checks before answer and submit stream the next
 * reply. Phase changes mostly go through VoiceFlow.next, and speakGen and the ears reference
 * decide which callbacks still count. All fields except childId are plain vars changed without
 * locking.
 */
package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.data.CrashRules
import com.ralmeza.studybuddy.kirti.voice.BargeIn
import com.ralmeza.studybuddy.kirti.voice.EarsListener
import com.ralmeza.studybuddy.kirti.voice.EchoGate
import com.ralmeza.studybuddy.kirti.voice.KirtiEars
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice
import com.ralmeza.studybuddy.kirti.voice.SttHeard
import com.ralmeza.studybuddy.kirti.voice.SttWord
import com.ralmeza.studybuddy.kirti.voice.Utterance
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Orchestrates a Kirti session: session state, the VoiceFlow state machine
 * and KirtiApi calls.
 */
class KirtiSessionController(
    private val api: KirtiApi,
    private val voice: KirtiVoice,
    private val scope: CoroutineScope,
    val homeworkId: String,
    var earsProvider: () -> KirtiEars? = { null },   // queried fresh each time the ears are needed
    private val clock: () -> Long = { System.currentTimeMillis() },
    // Barge-in over Kirti's speech; off by default.
    private val bargeInEnabled: Boolean = false,
    // Window after a question's audio ends where the ears stay closed.
    private val listenGuardMs: Long = LISTEN_GUARD_MS,
    // Keep the mic open through Kirti's speech when the ears listen continuously.
    private val alwaysListen: Boolean = true,
) {
    companion object {
        // One audio chunk, subtracted from the measured listen gap.
        private const val CHUNK_MS = 100L
        // Delay after a question's audio ends before the ears reopen.
        const val LISTEN_GUARD_MS = 300L
        // How far back a partial's speech is assumed to have started.
        const val PARTIAL_LAG_MS = 300L
        // Time after Kirti's speech ends that still counts as overlapping it.
        const val TAIL_MS = 500L
        // Child speech heard this long without a turn (or this many dropped
        // finals) → reopen the mic and trust the next answer.
        const val WATCHDOG_MS = 8_000L
        /**
         * The watchdog fires on whichever comes first: 8000 ms after child speech was first heard
         * in this listen window, or the second dropped final.
         */
        const val WATCHDOG_DROPS = 2
        // A final starting within this time of Kirti's speech end that mostly
        // matches her words is treated as echo.
        const val ECHO_LATE_MS = 1_500L
        // Barge-in turns in a row before barge-in pauses.
        const val MAX_BARGE_STREAK = 3
        // Minimum SNR for an answer, and for an answer the watchdog trusts.
        const val MIN_SNR_DB = 8.0
        /**
         * Trusted answers pass a lower bar. A final at 5 dB fails MIN_SNR_DB when untrusted, but
         * passes once the watchdog sets trustNext.
         */
        const val TRUST_MIN_SNR_DB = 3.0
    }

    // Every change goes through update with copy, so observers always see a whole snapshot. The
    // phase inside it is the state machine's current state.
    private val _state = MutableStateFlow(KirtiSessionState(homeworkId = homeworkId))
    val state: StateFlow<KirtiSessionState> = _state

    // reportVoice reads childId once per report. While it is null, the counted STT/TTS time is
    // reset without being sent.
    @Volatile
    var childId: String? = null

    private var lastMode: String = "main"
    private var queue: SentenceQueue? = null
    private var ears: KirtiEars? = null
    // Every newQueue and cancelQueue increments this. Queue callbacks compare their captured value
    // with it, so a cancelled or replaced queue can no longer clear queue or call onSpoken.
    private var speakGen = 0           // invalidates callbacks of cancelled queues

    private var streaming = false
    // Holds only the latest answer given during a stream; a second answer before the stream closes
    // replaces the first. runStream submits it after the done event.
    private var pending: Pair<SttHeard, String>? = null   // final turn waiting for the stream to close

    // ── measurement ─────────────────────────────────────────────────────────
    private var latency: KirtiLatency? = null
    private var latencyLogged = false
    private var ttsStartedAt: Long? = null        // when the current reply first became audible
    private var listenStartedAt: Long? = null     // when ears last opened (STT open time)
    private var sttMs = 0L
    private var ttsMs = 0L
    private var ttsDoneAt = 0L                    // when the Kirti reply's speech queue finished (listen-gap clock)
    // Set at each speech end and cleared by the first mic level, so measureGap logs at most one
    // gap per reply.
    private var gapPending = false                // the next mic level logs the listen gap once

    // ── echo guards + watchdog ──────────────────────────────────────────────
    private val gate = EchoGate()
    private var speechEndedAt = 0L   // when Kirti's speech ended or was interrupted
    private var prevSaid = ""        // previous turn's words, part of the echo reference
    private var heardSince = 0L      // first child speech this listen window
    private var droppedCount = 0
    private var trustNext = false    // trust the next answer (set by the watchdog)
    private var lastListenGapMs: Long? = null  // speech end -> first mic level, sent with the next turn
    // Per-utterance flags for the always-open mic. The first partial sets them and the final
    // clears them, so they describe one utterance from its first partial to its final.
    private var uttActive = false
    private var uttOverlap = false
    private var uttLoud = false
    private var uttBarged = false
    // Counts voice answers in a row that were accepted as barge-in. When it reaches
    // MAX_BARGE_STREAK, bargeAllowed turns false until submit resets it.
    private var bargeStreak = 0
    private var lastAnswerBargeIn = false
    private var lastAnswerOverSpeech = false

    /** The text Kirti is speaking now (the caption). */
    private val saidNow get() = _state.value.caption
    // Echo reference: the previous and the current caption.
    private val echoRef get() = (prevSaid + " " + _state.value.caption).trim()
    // Both must hold: the phase alone stays SPEAKING for a moment after the queue has drained or
    // been cancelled.
    private val speakingNow get() = phase == KirtiPhase.SPEAKING && queue?.active == true
    // True only when always-listen is on and the current ears report continuous; with no ears it
    // is false.
    private val alwaysOn get() = alwaysListen && ears?.continuous == true
    private val bargeAllowed get() = bargeStreak < MAX_BARGE_STREAK

    private val phase: KirtiPhase get() = _state.value.phase

    // The event is applied to the phase already in the state, so the transition and the write
    // happen in one atomic update.
    private fun move(e: VoiceEvent) = _state.update { it.copy(phase = VoiceFlow.next(it.phase, e)) }

    // ── turn presentation ───────────────────────────────────────────────────

    /** Start the session in [mode]; without [firstTurn] the first turn is streamed. */
    suspend fun start(mode: String, firstTurn: KTurn? = null) {
        // Kept so retry and the watchdog crash log know the mode after later turns.
        lastMode = mode
        _state.update { it.copy(mode = mode, phase = KirtiPhase.LOADING, error = null) }
        if (firstTurn != null) {
            present(firstTurn)
        } else {
            // Latency is measured only for the streamed path. A given firstTurn is spoken at once
            // with no latency record.
            newLatency(KirtiLatency(sentAt = clock(), engine = "start"))
            runStream(api.startStream(homeworkId, mode))
        }
    }

    /** New sentence queue; its callbacks act only while it is the current generation. */
    private fun newQueue(): SentenceQueue {
        // Example: this queue captures gen 4. A later cancelQueue makes speakGen 5, so this
        // queue's first-audio and done callbacks are ignored from then on.
        val gen = ++speakGen
        val q = SentenceQueue(
            voice,
            { if (gen == speakGen) onFirstAudio() },
            {
                if (gen == speakGen) {
                    // The queue drained normally: drop it, add its audible time to ttsMs and treat
                    // the current turn as spoken.
                    queue = null
                    ttsStopped()
                    _state.value.turn?.let { onSpoken(it) }
                }
            },
        )
        queue = q
        return q
    }

    private fun cancelQueue() {
        // The increment comes before cancel, so any callback that cancel itself triggers already
        // sees a stale generation.
        speakGen++
        queue?.cancel()
        queue = null
        ttsStopped()
    }

    private fun ttsStopped() {
        // Adds the audible time since the first audio to ttsMs. coerceAtLeast(0) keeps a clock
        // step backwards from subtracting time.
        ttsStartedAt?.let { ttsMs += (clock() - it).coerceAtLeast(0) }
        ttsStartedAt = null
    }

    fun present(t: KTurn) {
        // Without always-listen the mic closes before speech, so the speaker cannot feed the
        // recognizer.
        if (!alwaysOn) stopEars()      // always-listen keeps the mic open through speech
        cancelQueue()
        watchdogReset()
        newCaption()
        _state.update {
            it.copy(
                turn = t,
                caption = t.say,
                heard = "",
                level = 0f,
                quietHint = false,
                error = null,
                cheers = Job79Rules.cheers(it.cheers, it.turn, t),
            )
        }
        turnVocabulary(t)
        // While paused, the turn and caption are stored but nothing is spoken. resume calls
        // present again with the held turn.
        if (phase == KirtiPhase.PAUSED) return       // hold the result; resume() shows it
        move(VoiceEvent.SpeakStart)
        speechEndedAt = 0L               // fresh speech: echo checks wait for THIS question's audio to end
        val q = newQueue()
        Sentences.split(t.say).forEach(q::add)
        // The ears open under speech only if adding the sentences did not replace this queue.
        if (q === queue) {
            openBargeInEars()
        }
        // After finish, the queue can report done once its last sentence has played, which leads
        // to onSpoken.
        q.finish()
    }

    /** Replay the active question's text without calling the grader. */
    fun repeatQuestion(): Boolean {
        val t = _state.value.turn ?: return false
        val text = t.questionText?.takeIf { it.isNotBlank() } ?: t.say
        // A repeat is refused while a reply streams or the session is busy, paused or failed; it
        // then returns false without touching state.
        if (text.isBlank() || streaming || phase in
            setOf(KirtiPhase.THINKING, KirtiPhase.LOADING, KirtiPhase.PAUSED, KirtiPhase.ERROR)
        ) return false
        CrashLog.crumb("kirti", "repeat question ${t.questionId}")
        present(t.copy(say = text))
        return true
    }

    /** Speak a hint locally as a copy of the current turn. */
    fun speakHint(text: String): Boolean {
        val t = _state.value.turn ?: return false
        // Same refusals as repeatQuestion. The hint text replaces say in a copy, so the turn's
        // question and id stay the same.
        if (text.isBlank() || streaming || phase in
            setOf(KirtiPhase.THINKING, KirtiPhase.LOADING, KirtiPhase.PAUSED, KirtiPhase.ERROR)
        ) return false
        CrashLog.crumb("kirti", "hint for ${t.questionId}")
        present(t.copy(say = text.trim()))
        return true
    }

    /** Stop current Kirti speech, then continue as if it had ended. */
    fun skipSpeech(): Boolean {
        val t = _state.value.turn ?: return false
        // Cancelling first bumps speakGen, so the queue's own done callback cannot call onSpoken a
        // second time.
        if (phase != KirtiPhase.SPEAKING || streaming) return false
        cancelQueue()
        onSpoken(t)
        return true
    }

    /** New Kirti words -> the previous turn's words become the echo reference (must run before the caption is replaced). */
    private fun newCaption() {
        // A blank caption keeps the older prevSaid, so the echo reference never loses its last
        // real words.
        _state.value.caption.takeIf { it.isNotBlank() }?.let { prevSaid = it }
    }

    /** Bias recognition toward this turn's hint words and, when it has one or expects an answer, its question. */
    private fun turnVocabulary(t: KTurn) {
        // Failures from the ears or the provider are swallowed, so vocabulary biasing can never
        // break presenting a turn.
        runCatching {
            val e = ears ?: earsProvider()
            if (e != null) {
                e.turnVocabulary(
                    t.hints,
                    t.questionText?.takeIf { it.isNotBlank() } ?: t.say.takeIf { t.expectsAnswer },
                )
            }
        }
    }

    // ── streamed turns ──────────────────────────────────────────────────────

    private suspend fun runStream(flow: Flow<KStreamEvent>) {
        // Any queue still speaking is dropped first. The new queue gets sentences as they arrive, so
        // speech can start before the turn is complete.
        cancelQueue()
        streaming = true
        pending = null
        _state.update { it.copy(streaming = true, error = null) }
        val q = newQueue()
        var speculative = true   // stays true while no sentence has streamed
        var done: KStreamEvent.Done? = null
        try {
            flow.collect { ev ->
                when (ev) {
                    is KStreamEvent.Sentence -> {
                        if (speculative) {
                            // The first sentence replaces the caption and starts the speech.
                            speculative = false
                            latency = latency?.copy(firstSentenceAt = clock())
                            newCaption()
                            _state.update { it.copy(caption = ev.text) }
                            // Skip starting speech if a newer run replaced this queue or the
                            // session is paused.
                            if (q === queue && phase != KirtiPhase.PAUSED) {
                                move(VoiceEvent.SpeakStart)
                                speechEndedAt = 0L
                                openBargeInEars()    // barge-in window opens WITH the speech
                            }
                        } else {
                            // Later sentences join the caption with a space.
                            _state.update { it.copy(caption = (it.caption + " " + ev.text).trim()) }
                        }
                        // Sentences that arrive while paused are captioned but not spoken.
                        if (q === queue && phase == KirtiPhase.SPEAKING) q.add(ev.text)
                    }

                    is KStreamEvent.Done -> done = ev
                }
            }
        } catch (e: KirtiApiException) {
            // streaming is cleared before fail, so later repeat or answer calls are not blocked by
            // a dead stream.
            streaming = false
            _state.update { it.copy(streaming = false) }
            fail(e)
            return
        }
        streaming = false
        // A flow that completes without Done is treated as a failed turn with code 0.
        val d = done ?: run {              // stream ended without a done event
            _state.update { it.copy(streaming = false) }
            fail(KirtiApiException(0, "stream_incomplete"))
            return
        }
        // Only updates a latency record made by start or submit; with none, nothing is recorded.
        latency = latency?.copy(
            doneAt = clock(),
            streamed = d.streamed,
            server = d.timings,
        )
        // Nothing streamed: the done turn's words become the caption.
        if (speculative) newCaption()
        _state.update {
            it.copy(
                turn = d.turn,
                caption = if (speculative) d.turn.say else it.caption,
                streaming = false,
                cheers = Job79Rules.cheers(it.cheers, it.turn, d.turn),
            )
        }
        turnVocabulary(d.turn)
        // Nothing streamed: speak the whole turn now.
        if (speculative && d.turn.say.isNotBlank() && q === queue && phase != KirtiPhase.PAUSED) {
            move(VoiceEvent.SpeakStart)
            speechEndedAt = 0L           // fresh speech
            openBargeInEars()
            Sentences.split(d.turn.say).forEach(q::add)
        }
        (pending)?.let { (h, m) ->           // an answer arrived while we were still streaming
            pending = null
            logLatency()
            submit(h, m)
            return
        }
        // finish lets the queue end. Latency logs now if audio already started or the queue is
        // idle; otherwise onFirstAudio logs it.
        if (q === queue && phase != KirtiPhase.PAUSED) {
            q.finish()
            latency?.let { if (it.ttsStartAt != null || !q.active) logLatency() }
        } else {
            logLatency()                 // superseded or paused queue
            // A paused or superseded queue is not finished. If resume has moved the phase to
            // THINKING, the done turn is presented fresh.
            if (phase == KirtiPhase.THINKING) present(d.turn)
        }
    }

    // ── speech end -> listening ─────────────────────────────────────────────

    private fun onSpoken(t: KTurn) {
        // Whether ears exist decides what the SpeakDone transition leads to.
        val e = earsProvider()
        move(VoiceEvent.SpeakDone(t, e != null))
        reportVoice()
        ttsDoneAt = clock()                 // end-of-speech clock for the listen gap
        // Both the listen-gap clock and the echo tail start at this moment.
        speechEndedAt = ttsDoneAt           // echo guards measure from here
        gapPending = true                   // the next mic level logs the listen gap
        // Continuous ears were never stopped during speech, so only the STT clock needs to start,
        // and the engine is swapped if the provider changed it.
        if (phase == KirtiPhase.LISTENING && e != null && alwaysListen && e.continuous) {
            // The mic never stopped -- just make sure THIS engine is the listener.
            if (ears !== e) listenWith(e)
            sttOpen()
            return
        }
        if (phase == KirtiPhase.LISTENING && e != null) {
            // Keep the mic closed for listenGuardMs after the question so its echo is not heard.
            stopEars()
            // The captured generation makes the delayed reopen give up if new speech starts within
            // the guard. Example: guard 300 ms, and a new present at 200 ms bumps speakGen.
            val gen = speakGen
            if (listenGuardMs <= 0) listenWith(e) else scope.launch {
                delay(listenGuardMs)
                if (gen == speakGen && phase == KirtiPhase.LISTENING && ears == null) listenWith(e)
            }
        } else if (phase != KirtiPhase.LISTENING) {
            // Any other phase means no listening, so the mic closes.
            stopEars()
        }
    }

    /** Open the ears under Kirti's speech when always-listen or barge-in allows it. */
    private fun openBargeInEars() {
        val e = earsProvider() ?: return
        // Continuous ears stay open through speech whatever bargeInEnabled is. Otherwise they open
        // only if barge-in is on and the engine supports it.
        if (alwaysListen && e.continuous) {
            if (ears !== e) listenWith(e)
            return
        }
        if (bargeInEnabled && e.supportsBargeIn && ears !== e) listenWith(e)
    }

    /** A child spoke over Kirti: stop playback now; the live recognizer already has the mic. */
    private fun bargeIn() {
        // Playback stops at once, and MicTap(true) moves the state machine out of SPEAKING as if
        // the child had tapped.
        cancelQueue()
        move(VoiceEvent.MicTap(true))

        // The interruption time becomes the end of Kirti's speech.
        speechEndedAt = clock()
        sttOpen()
        KirtiLog.i("KirtiLatency", "barge-in")
    }

    // Start the STT-time clock if it is not already running.
    private fun sttOpen() {
        // A running clock is not restarted, so repeated opens in one window count the time once.
        if (listenStartedAt == null) listenStartedAt = clock()
    }

    /** Mic tap: stops Kirti's speech when the tap changes the phase, and opens the ears when listening. */
    fun micTap() {
        val e = earsProvider()
        val before = phase
        val next = VoiceFlow.next(before, VoiceEvent.MicTap(e != null))
        // Speech is cut only when the tap actually changes the phase away from SPEAKING.
        if (before == KirtiPhase.SPEAKING && next != before) cancelQueue()
        // A tap while listening changes nothing: no phase write and no reopened ears.
        if (before == KirtiPhase.LISTENING) return   // already listening
        _state.update { it.copy(phase = next) }
        if (next == KirtiPhase.LISTENING && e != null && ears !== e) listenWith(e)
        // Continuous ears may already be open; this only starts the STT clock for the tapped-open
        // window.
        if (next == KirtiPhase.LISTENING && alwaysOn) sttOpen()      // tapped open
    }

    private fun listenWith(e: KirtiEars) {
        // Any previous engine is stopped and its STT time counted before the new one takes over.
        stopEars()
        ears = e
        // Continuous engines use the separate listener, which has echo gating and the watchdog.
        if (alwaysListen && e.continuous) { listenAlways(e); return }
        listenStartedAt = clock()
        // During speech the heard text is kept so a barge-in partial is not wiped; otherwise it is
        // cleared for the new window.
        _state.update { it.copy(listeningWith = e.engine.name, heard = if (it.phase == KirtiPhase.SPEAKING) it.heard else "", quietHint = false) }
        e.listen(
            EarsListener(
                onPartial = { p ->
                    when (phase) {
                        // During speech a partial only matters if it is judged an interruption of
                        // the caption being spoken.
                        KirtiPhase.SPEAKING -> if (BargeIn.shouldInterrupt(p, saidNow)) {
                            bargeIn()
                            _state.update { it.copy(heard = p) }
                        }

                        KirtiPhase.LISTENING -> _state.update { it.copy(heard = p) }
                        else -> Unit
                    }
                },
                onResult = { h -> onHeard(e, h) },
                onLevel = { level ->
                    measureGap("legacy")
                    if (phase == KirtiPhase.LISTENING) _state.update { it.copy(level = level) }
                },
                onQuiet = { _state.update { it.copy(quietHint = true) } },
                onFailure = { msg ->
                    CrashLog.auto("mic_error", "listening failed: $msg", mapOf("phase" to phase.name))
                    ears = null
                    _state.update { it.copy(level = 0f, notice = msg) }
                    if (phase == KirtiPhase.LISTENING) move(VoiceEvent.MicDenied)
                },
            ),
        )
    }

    private fun onHeard(e: KirtiEars, h: SttHeard) {
        // The recognizer ended itself with this final. If another engine has replaced it, nothing
        // is cleared here.
        if (ears === e) {   // final already closed the recognizer
            ears = null
            sttClosed()
        }
        val e2 = earsProvider()
        // While speaking, a final either interrupts Kirti or is ignored, and the ears reopen so
        // barge-in stays possible.
        if (phase == KirtiPhase.SPEAKING) {
            if (BargeIn.shouldInterrupt(h.text, saidNow)) {
                bargeIn()
            } else {
                // Not an interruption: keep listening when barge-in is on.
                if (bargeInEnabled && e2 != null && e2.supportsBargeIn) listenWith(e2)
                return
            }
        } else if (phase == KirtiPhase.LISTENING && BargeIn.isMostlyEcho(h.text, saidNow)) {
            // A final that mostly repeats Kirti's words is echo, not an answer.
            KirtiLog.i("KirtiLatency", "echo ignored: '${h.text}'")
            _state.update { it.copy(heard = "") }
            if (e2 != null) listenWith(e2)
            return
        }
        // UNDISPATCHED runs answer in the current call until its first suspension, so its phase
        // checks see the state right after this callback.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { answer(h, "voice") }
    }

    // Each callback checks ears === e, so an engine that has been replaced or stopped can no
    // longer change state.
    private fun listenAlways(e: KirtiEars) {
        if (phase == KirtiPhase.LISTENING) sttOpen()                  // first open
        _state.update { it.copy(listeningWith = e.engine.name, quietHint = false) }
        e.listen(
            EarsListener(
                onPartial = { p -> if (ears === e) onPartialAlways(p) },
                onResult = { h -> if (ears === e) onHeardAlways(h) },
                onLevel = { level ->
                    if (ears === e) {
                        // The gate records every level with whether Kirti is audible, which later
                        // overlap and loudness checks read.
                        gate.onLevel(level, clock(), speakingNow)
                        measureGap("continuous")
                        if (phase == KirtiPhase.LISTENING) _state.update { it.copy(level = level) }
                        // Levels arrive steadily, so the watchdog is also checked when no final
                        // comes.
                        watchdog(clock())
                    }
                },
                onQuiet = { if (ears === e && phase == KirtiPhase.LISTENING) _state.update { it.copy(quietHint = true) } },
                onFailure = { msg ->
                    CrashLog.auto("mic_error", "listening failed: $msg", mapOf("phase" to phase.name))
                    if (ears === e) {
                        ears = null
                        sttClosed()
                        _state.update { it.copy(level = 0f, notice = msg) }
                        if (phase == KirtiPhase.LISTENING) move(VoiceEvent.MicDenied)
                    }
                },
            ),
        )
    }

    // Lowercased and trimmed so childPart can compare hint words without case or edge spaces.
    private fun hintWords(): Set<String> = (_state.value.turn?.hints ?: emptyList())
        .map { it.lowercase().trim() }.toSet()

    /** Whether the moment [at] falls within Kirti's speech or its tail. */
    private fun overlapsSpeech(at: Long): Boolean =
        speakingNow || (speechEndedAt > 0 && at < speechEndedAt + TAIL_MS)

    /** Barge-in decision point: Kirti speaking + overlap proven by volume. */
    private fun onPartialAlways(p: String) {
        val now = clock()
        // Overlap is judged once per utterance, at a point 300 ms before the first partial, since
        // speech starts before it is recognized.
        if (!uttActive) {
            uttActive = true
            uttOverlap = overlapsSpeech(now - PARTIAL_LAG_MS)
            uttLoud = false
            uttBarged = false
        }
        // Loudness only counts for overlapping utterances and latches once set, so one loud moment
        // is enough.
        if (uttOverlap && gate.loud(now)) uttLoud = true
        when (phase) {
            KirtiPhase.SPEAKING -> {
                // Kirti's own words are stripped first, so only the remaining child part can
                // trigger barge-in.
                val partial = BargeIn.stripEcho(p, echoRef)
                if (bargeAllowed && uttLoud && Utterance.isReal(partial)) {
                    uttBarged = true
                    val noisyMs = gate.loudOnset(now)          // read BEFORE forgetting the burst
                    // The loud burst is cleared so it cannot mark later words loud. refocus gets
                    // the onset, which was read before the burst was forgotten.
                    gate.forgetRecent(now)
                    bargeIn()
                    ears?.refocus(noisyMs)
                    _state.update { it.copy(heard = partial) }
                }
            }

            KirtiPhase.LISTENING -> {
                // Overlapping partials might be echo, so they do not start the watchdog clock.
                if (!uttOverlap) childSpeechHeard(now)    // watchdog feeds on clean speech only
                _state.update { it.copy(heard = if (uttOverlap) BargeIn.stripEcho(p, echoRef) else p) }
            }

            else -> Unit
        }
    }

    /** A final from the always-open mic: keep the child's part of overlapping speech, drop echo and noise. */
    private fun onHeardAlways(h: SttHeard) {
        val now = clock()
        // Overlap from the partials is kept. A final with no partials is judged by its own speech
        // start.
        val overlapped = (uttActive && uttOverlap) || overlapsSpeech(h.speechStartAt ?: now)
        val loud = uttBarged || uttLoud || (overlapped && gate.loud(now))
        // The flags are copied, then cleared, so the next utterance starts fresh whatever happens
        // below.
        val barged = uttBarged
        uttActive = false
        uttOverlap = false
        uttLoud = false
        uttBarged = false
        val heardPhase = phase
        // Finals heard while thinking, paused or loading are dropped.
        if (heardPhase != KirtiPhase.SPEAKING && heardPhase != KirtiPhase.LISTENING) {
            KirtiLog.i("KirtiLatency", "heard while $heardPhase ignored: '${h.text}'")
            return
        }
        if (overlapped) {
            val endedAt = speechEndedAt
            // Words said after the tail, or while the mic was loud, belong to the child.
            val kept = BargeIn.childPart(h, echoRef, { w: SttWord ->
                endedAt > 0L && w.startAt >= endedAt + TAIL_MS || gate.loudDuring(w.startAt, w.endAt)
            }, hintWords())
            // An utterance that already barged in is accepted even after the streak limit; new
            // ones need bargeAllowed.
            if (kept != null && loud && (barged || bargeAllowed)) {
                KirtiLog.i("KirtiLatency", "barge-in answer: '${kept.text}' (heard '${h.text}')")
                lastAnswerBargeIn = true
                // Marks an interruption for the request when the answer cut into speech, even if
                // speech stopped just now.
                lastAnswerOverSpeech = barged || phase == KirtiPhase.SPEAKING
                if (phase == KirtiPhase.SPEAKING) bargeIn()
                scope.launch(start = CoroutineStart.UNDISPATCHED) { answer(kept, "voice") }
                return
            }
            KirtiLog.i("KirtiLatency", "echo dropped: '${h.text}' (left='${kept?.text}' loud=$loud streak=$bargeStreak)")
            // A leftover child part while listening counts toward the watchdog. Pure echo only
            // clears the heard text.
            if (heardPhase == KirtiPhase.LISTENING && kept != null) {
                dropped(h, now)
            } else if (heardPhase == KirtiPhase.LISTENING) {
                _state.update { it.copy(heard = "") }
            }
            return
        }
        // A missing SNR counts as passing, so a trusted answer is then checked for phase only.
        val trusted = trustNext && heardPhase == KirtiPhase.LISTENING &&
            (h.snrDb ?: TRUST_MIN_SNR_DB) >= TRUST_MIN_SNR_DB
        // Without a recorded speech end the gap is Long.MAX_VALUE, so the echo check cannot match.
        // Example: end 10000, start 11000 gives a 1000 ms gap, which is checked.
        val sinceSpeechEnd = if (speechEndedAt > 0L) (h.speechStartAt ?: now) - speechEndedAt else Long.MAX_VALUE
        if (!trusted && sinceSpeechEnd < ECHO_LATE_MS && BargeIn.isMostlyEcho(h.text, echoRef)) {
            KirtiLog.i("KirtiLatency", "echo ignored: '${h.text}'")
            dropped(h, now)
            return
        }
        if (!trusted && tooQuiet(h, now)) {
            val snr = h.snrDb?.let { "%.1f".format(it) } ?: "-"
            val peak = gate.peakBetween((h.speechStartAt ?: now) - 200, now)
            KirtiLog.i("KirtiLatency", "too quiet, ignored: '${h.text}' snr=$snr dB peak=$peak")
            dropped(h, now)
            return
        }
        if (trusted) KirtiLog.i("KirtiLatency", "watchdog: answer trusted: '${h.text}'")
        lastAnswerBargeIn = false
        lastAnswerOverSpeech = false
        scope.launch(start = CoroutineStart.UNDISPATCHED) { answer(h, "voice") }
    }

    /** Whether an answer is too quiet to be the child: by SNR when reported, else by the level peak around it. */
    private fun tooQuiet(h: SttHeard, now: Long): Boolean {
        // A reported SNR decides alone. Otherwise the level peak from 200 ms before speech start
        // decides, and no levels at all means not too quiet.
        h.snrDb?.let { return it < MIN_SNR_DB }
        val soundStart = (h.speechStartAt ?: now) - 200
        return gate.hasLevels(now) && gate.peakBetween(soundStart, now) < gate.minSpeechLevel
    }

    /** A final was dropped: clear the heard text and feed the watchdog. */
    private fun dropped(h: SttHeard, now: Long) {
        // The heard text is cleared in every phase, but the watchdog is fed only while listening.
        _state.update { it.copy(heard = "") }
        if (phase != KirtiPhase.LISTENING) return
        // The first dropped final starts the watchdog clock at its speech start, if there was no
        // clean speech before it.
        if (heardSince == 0L) heardSince = h.speechStartAt ?: now
        droppedCount++
        watchdog(now)
    }

    /** Real child speech starts the clock the watchdog reads. */
    private fun childSpeechHeard(now: Long) {
        if (phase == KirtiPhase.LISTENING && heardSince == 0L) heardSince = now
    }

    /** Child speech heard but no turn sent for too long, or too many dropped finals:
     *  reopen the mic and trust the next answer. */
    private fun watchdog(now: Long) {
        // The watchdog only acts while listening, and only after some speech has started its
        // clock.
        if (phase != KirtiPhase.LISTENING || heardSince == 0L) return
        val waited = now - heardSince
        if (waited < WATCHDOG_MS && droppedCount < WATCHDOG_DROPS) return
        KirtiLog.i("KirtiLatency", "watchdog: child speech ${waited} ms ago, no turn sent (dropped=$droppedCount); reopening the mic, next answer trusted")
        val trigger = "speech heard ${waited / 1000} s ago, no turn sent"
        CrashLog.auto("watchdog", trigger, mapOf("waitedMs" to waited, "dropped" to droppedCount, "mode" to lastMode, "questionId" to _state.value.turn?.questionId))
        // Counters reset so the watchdog fires once per window. trustNext stays set until
        // watchdogReset.
        heardSince = 0; droppedCount = 0
        trustNext = true
        val e = ears ?: earsProvider()
        if (e != null) {
            // Reopening the same engine restarts the recognizer; sttOpen restarts the STT clock
            // that stopEars closed.
            stopEars()
            listenWith(e)
            sttOpen()
        }
    }

    // Called on every new turn and every submit, so a trust granted by the watchdog never outlives
    // its window.
    private fun watchdogReset() { heardSince = 0; droppedCount = 0; trustNext = false }

    /** Log the gap between the end of Kirti's speech and the first mic level, once per reply. */
    private fun measureGap(mode: String) {
        if (!gapPending) return
        gapPending = false
        // One chunk is subtracted because the first level reports a chunk already captured.
        // Example: done 5000, level at 5350 gives 250 ms; at 5050 it gives 0.
        val ms = (clock() - ttsDoneAt - CHUNK_MS).coerceAtLeast(0)
        lastListenGapMs = ms
        KirtiLog.i("KirtiLatency", "KirtiDeafGap mode=$mode gapMs=$ms")
    }

    private fun sttClosed() {
        // Adds the open time to sttMs for reportVoice and stops the clock.
        listenStartedAt?.let { sttMs += (clock() - it).coerceAtLeast(0) }
        listenStartedAt = null
    }

    /** Listen now, moving from TOUCH to LISTENING first. */
    fun listenNow(e: KirtiEars) {
        // Only TOUCH is moved directly; other phases are left as they are.
        if (phase == KirtiPhase.TOUCH) _state.update { it.copy(phase = KirtiPhase.LISTENING) }
        listenWith(e)
    }

    private fun stopEars() {
        // STT time is counted only when ears were actually open.
        if (ears != null) sttClosed()
        ears?.stop()
        ears = null
    }

    // ── turn submission (answer from voice or touch) ────────────────────────

    suspend fun answer(text: String, inputMode: String) = answer(SttHeard(text.trim()), inputMode)

    suspend fun answer(heard: SttHeard, inputMode: String) {
        val text = heard.text.trim()
        // Blank answers are ignored in every phase.
        if (text.isEmpty()) return
        // Voice answers must be a real utterance.
        if (inputMode == "voice" && !Utterance.isReal(text)) return
        when (phase) {
            // Speaking counts as touch, so a typed or barge-in answer can interrupt. Every other
            // phase refuses answers.
            KirtiPhase.SPEAKING -> {
                cancelQueue()
                _state.update { it.copy(phase = KirtiPhase.TOUCH) }
            }

            KirtiPhase.LISTENING, KirtiPhase.TOUCH -> Unit
            else -> return
        }
        // During a stream the answer is shown but held in pending. The always-open mic only stops
        // its STT clock.
        if (streaming) {
            if (alwaysOn) sttClosed() else stopEars()
            pending = heard to inputMode         // answered before the stream closed: send on close
            _state.update { it.copy(heard = show(heard), level = 0f) }
            return
        }
        submit(heard, inputMode)
    }

    // Shows the normalized form unless it is blank.
    private fun show(h: SttHeard): String = h.normalized.ifBlank { h.text }

    private suspend fun submit(h: SttHeard, mode: String) {
        if (alwaysOn) sttClosed() else stopEars()                 // always-listen keeps the mic open
        watchdogReset()
        KirtiLog.i("KirtiLatency", "turn sent: '${h.text}' ($mode${h.snrDb?.let { ", snr=%.1f dB".format(it) } ?: ""})")
        // Example: three barge-in voice answers in a row make the streak 3 and pause barge-in. Any
        // other answer, typed ones included, resets it to 0.
        val wasBargeInAnswer = mode == "voice" && lastAnswerBargeIn
        val interruption = mode == "voice" && lastAnswerOverSpeech
        bargeStreak = if (wasBargeInAnswer) bargeStreak + 1 else 0
        lastAnswerBargeIn = false
        lastAnswerOverSpeech = false
        if (bargeStreak >= MAX_BARGE_STREAK) {
            KirtiLog.i("KirtiLatency", "barge-in paused after $bargeStreak barge-in turns in a row")
        }
        _state.update { it.copy(heard = show(h), level = 0f) }
        if (phase == KirtiPhase.SPEAKING) cancelQueue()        // a typed/later answer supersedes
        // Heard is applied from LISTENING or TOUCH, so other phases are forced to TOUCH first.
        if (phase != KirtiPhase.LISTENING && phase != KirtiPhase.TOUCH) {
            _state.update { it.copy(phase = KirtiPhase.TOUCH) }
        }
        move(VoiceEvent.Heard)
        newLatency(
            KirtiLatency(
                speechEndAt = h.speechEndAt, finalAt = h.finalAt,
                sentAt = clock(), engine = h.engine ?: mode,
            ),
        )
        // The question id is taken from the turn being answered, before runStream replaces the
        // turn.
        val req = KTurnRequest(
            _state.value.turn?.questionId,
            h.text.trim(),
            mode,
            h.alternatives,
            h.engine,
            h.confidence,
            h.normalized,
            h.speechEndAt,
            interruption,
            lastListenGapMs,
            // Voice answers only.
            if (mode == "voice") h.grammarPicked else null,
        )
        // The reply streams through the same path as the first turn, so a reply and a new answer
        // can overlap via pending.
        runStream(api.turnStream(homeworkId, req))
    }

    // ── latency ─────────────────────────────────────────────────────────────

    private fun newLatency(l: KirtiLatency) { latency = l; latencyLogged = false }

    private fun onFirstAudio() {
        // The audible-time clock starts at the first sound of a reply; later sentences do not
        // reset it.
        if (ttsStartedAt == null) ttsStartedAt = clock()   // first playback anywhere in the reply
        latency = latency?.copy(ttsStartAt = clock())
        // Latency logs once both the first audio and the done event exist, whichever comes last.
        latency?.let { if (it.doneAt != null) logLatency() }
    }

    /** Report the STT/TTS time since the last report; failures are ignored. */
    private fun reportVoice() {
        val cid = childId
        val stt = sttMs; val tts = ttsMs
        // The counters are taken and zeroed together, so each millisecond is reported at most
        // once, even when nothing is sent.
        sttMs = 0; ttsMs = 0
        if (cid == null || stt + tts <= 0) return
        scope.launch {
            try {
                api.reportVoice(cid, homeworkId, stt / 1000.0, tts / 1000.0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // best-effort report
            }
        }
    }

    private fun logLatency() {
        val l = latency ?: return
        // Logs and publishes at most once per latency record.
        if (latencyLogged) return
        latencyLogged = true
        _state.update { it.copy(latency = l) }
        KirtiLog.i("KirtiLatency", l.line())
    }

    // ── pause / degrade / retry ─────────────────────────────────────────────

    fun typeInstead() {
        if (phase == KirtiPhase.SPEAKING) cancelQueue()
        // The mic closes even with always-listen on.
        stopEars()                      // listening stops when the child types
        move(VoiceEvent.TypeInstead)
    }

    fun pause() {
        // Speech and mic both stop before the transition. A stream keeps running, and its result
        // is held until resume.
        cancelQueue()
        stopEars()
        move(VoiceEvent.Pause)
    }

    fun resume() {
        if (phase != KirtiPhase.PAUSED) return
        // A live stream means its done event will present the turn, so resume only shows THINKING.
        if (streaming) {                // the stream is still running
            _state.update { it.copy(phase = KirtiPhase.THINKING) }
            return
        }
        val t = _state.value.turn
        move(VoiceEvent.Resume(t, earsProvider() != null))
        // The held turn is spoken from the start, caption included.
        if (t != null) present(t)       // the held turn speaks now
    }

    // True only when the fixup gives a new turn. A homework result raises fixupDone, and an
    // api error goes to fail.
    suspend fun fixupAnswer(accept: Boolean): Boolean = try {
        when (val r = api.fixup(homeworkId, accept)) {
            is KFixupResult.Turn -> {
                lastMode = "fixup"
                _state.update { it.copy(mode = "fixup", phase = KirtiPhase.LOADING) }
                present(r.turn)
                true
            }

            is KFixupResult.Homework -> {
                _state.update { it.copy(fixupDone = true) }
                false
            }
        }
    } catch (e: KirtiApiException) {
        fail(e)
        false
    }

    suspend fun acceptFixup(): Boolean = fixupAnswer(true)

    suspend fun decline(): Boolean = fixupAnswer(false)

    /** A typed answer, sent like a touch answer. */
    suspend fun sendTyped(text: String) = answer(text, "touch")

    /** The child wrote the answer on paper: on to the next question. */
    suspend fun wroteIt(turn: KTurn?) = answer("next", "touch")

    /** The child's reply to the offer to go back to the skipped questions. */
    suspend fun skippedReply(turn: KTurn?, yes: Boolean) = answer(if (yes) "yes" else "no", "touch")

    /** The child is ready to go on after a turn that expects no answer. */
    suspend fun finish() = answer("I'm ready", "touch")

    suspend fun retry() {
        val t = _state.value.turn
        _state.update { it.copy(phase = KirtiPhase.LOADING, error = null, limitReached = false) }
        // With no turn yet the session starts over in the last mode; otherwise the current turn is
        // spoken again.
        if (t == null) start(lastMode) else present(t)
    }

    // ── failures ────────────────────────────────────────────────────────────

    private fun fail(e: KirtiApiException) {
        // A crash log is written only for failures the rules pick out; the rest still update the
        // state.
        CrashRules.kirtiFailTrigger(e.code, e.error)?.let { trigger ->
            CrashLog.auto(trigger, "Kirti session: ${e.message}", mapOf("httpCode" to e.code, "error" to e.error, "phase" to phase.name, "mode" to lastMode))
        }
        cancelQueue()
        stopEars()
        // Any answer held for the stream is dropped with the failure.
        pending = null
        _state.update { it.copy(error = e.friendly, limitReached = e.limitReached) }
        move(VoiceEvent.Failed)
    }

    // Clears only the mic notice; the error and limitReached stay.
    fun clearNotice() = _state.update { it.copy(notice = null) }

    // Stops speech and the mic. A running stream or delayed reopen in scope is not cancelled here.
    fun release() {
        cancelQueue()
        stopEars()
    }
}
