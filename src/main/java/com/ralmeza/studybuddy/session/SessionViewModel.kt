/*
 * Runs one spoken tutoring session from start to finish as a view model. `start` reads the family
 * store once, picks the child's items and starts a countdown; each item then gets its own
 * `TutorController`, created in `loadItem`. Nearly every step is chained through `say`, whose
 * completion callback starts the next action: prompt, then listen, then `submitAnswer`, then
 * praise, then the next `loadItem`. All screen state lives in one `SessionUi` flow that is only
 * ever replaced by copies. Timer, silence and break coroutines are kept as jobs so they can be
 * cancelled, and `finish` runs its work once because it checks the `finished` flag.
 */
package com.ralmeza.studybuddy.session

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmeza.studybuddy.config.AgentTransport
import com.ralmeza.studybuddy.config.ReplySource
import com.ralmeza.studybuddy.config.ReplySources
import com.ralmeza.studybuddy.config.ScriptedReplies
import com.ralmeza.studybuddy.data.ConversationTurn
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.recordSession
import com.ralmeza.studybuddy.homework.WorksheetScope
import com.ralmeza.studybuddy.tutor.BoredomDetector
import com.ralmeza.studybuddy.tutor.BuddyReply
import com.ralmeza.studybuddy.tutor.HelpLevel
import com.ralmeza.studybuddy.tutor.HelpScripts
import com.ralmeza.studybuddy.tutor.Item
import com.ralmeza.studybuddy.tutor.Outcome
import com.ralmeza.studybuddy.tutor.PracticeBank
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.tutor.TutorController
import com.ralmeza.studybuddy.tutor.TutorState
import com.ralmeza.studybuddy.ui.WaveformModel
import com.ralmeza.studybuddy.voice.Voice
import java.time.LocalDateTime
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Orchestrates one tutoring session: pulls the child's items (parsed from their
 * worksheet, else the default set), runs the [TutorController], speaks through
 * [Voice], listens for answers, applies break
 * cues, and finally logs a topic-level summary via [recordSession].
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    private val voice = Voice(app)
    private val store = FamilyStore(app)
    /**
     * Seeded from the clock and shared with every controller and with the default item set, so
     * question choice and phrasing can differ between sessions.
     */
    private val random = Random(System.nanoTime())
    private val boredom = BoredomDetector()

    /**
     * Each update copies the current value, so fields that a call does not name keep what they
     * held before.
     */
    private val _ui = MutableStateFlow(SessionUi())
    val ui = _ui.asStateFlow()

    /** When this session began, as the ISO local date-time its conversation turns are stamped with. */
    val startedAt: String = LocalDateTime.now().toString()

    /**
     * Stays empty until `start` finds the child; `recordTurn` logs nothing while it is empty, and
     * `startOnce` compares against it.
     */
    private var childId = ""
    /**
     * Used by `say`: class 2 or below gets the young-child voice.
     */
    private var schoolClass = 3
    private var items: List<Item> = emptyList()
    private var itemIndex = 0
    /**
     * Null between items and after `finish`; asynchronous callbacks compare identity against it to
     * tell whether their item is still current.
     */
    private var controller: TutorController? = null

    // Reply source for this session; scripted by default, chosen per child in start().
    private var agentTransport: AgentTransport? = null
    /**
     * Replaced in `start` by the child's configured source.
     */
    private var replySource: ReplySource = ScriptedReplies

    // Outcomes accumulated across items for the parent summary.
    private val allStates = mutableListOf<TutorState>()
    /**
     * Only ever raised with `maxOf`, so it holds the deepest help level used on any item in the
     * session.
     */
    private var highestHelp = HelpLevel.NONE
    /**
     * Overwritten by each finished check, so only the most recent item's result reaches the
     * summary; it stays null if no check completed.
     */
    private var lastCheckPassed: Boolean? = null
    private var stuckOn: String? = null // a question the child needed real help on (level>=2)
    /**
     * Together with `topic`, reflects the last item loaded, and this is what `finish` records.
     */
    private var skill = "add-within-20"
    private var topic = ""

    // The child's worksheet questions, for the conversation scope guard.
    private var worksheetQuestions: List<String> = emptyList()

    /**
     * Each job is kept so it can be cancelled before being replaced, which prevents two timers or
     * watchers from running at once.
     */
    private var timerJob: Job? = null
    private var silenceJob: Job? = null
    private var breakJob: Job? = null

    /** Begin a fresh session. */
    fun start(childId: String) {
        viewModelScope.launch {
            // The store's state flow is read once here; later store changes do not reach this
            // session.
            val state = store.state.first()
            // An unknown id returns quietly, so the session never starts and `childId` stays
            // empty.
            val child = state.children.firstOrNull { it.id == childId } ?: return@launch
            this@SessionViewModel.childId = childId
            schoolClass = child.schoolClass
            replySource = ReplySources.forChild(child.agentId, agentTransport)

            val homework = state.homework.filter { it.childId == childId }
            // Keeps every question's text for the scope guard, including questions the parser
            // rejects.
            worksheetQuestions = homework.flatMap { it.questions }.map { it.text }
            val parsed = homework.flatMap { it.questions }
                .mapNotNull { PracticeBank.parseHomeworkQuestion(it.text) }
            // At most MAX_ITEMS parsed questions are used: eight parseable questions give the
            // first five, and none at all falls back to the default set.
            items = if (parsed.isNotEmpty()) parsed.take(MAX_ITEMS) else PracticeBank.defaultItems(random)

            // Session length from the child's class and the parent's limit.
            val minutes = SessionCap.effectiveMinutes(child.schoolClass, child.limits.sessionMinutes)
            // A fresh `SessionUi` clears anything left from before; for example, 15 effective
            // minutes gives 900 seconds.
            _ui.value = SessionUi(child.name, child.mascot, secondsLeft = minutes * 60)
            startTimer()
            // The first item loads only after the greeting finishes speaking.
            say("Hi ${child.name}! Let's do a few sums together. Take your time.") { loadItem(0) }
        }
    }

    fun startOnce(childId: String) {
        // Stops a repeated call for the same child from restarting the session; blank ids are
        // ignored.
        if (this.childId != childId && childId.isNotBlank()) start(childId)
    }

    private fun loadItem(index: Int) {
        // The outgoing controller is archived before the end check so that the last item's state
        // log still reaches the summary.
        archiveController()
        if (index >= items.size) {
            finish(closingWarmly = false)
            return
        }
        itemIndex = index
        val item = items[index]
        skill = when (item) {
            is Item.Arithmetic -> "add-within-20"
            is Item.Reading -> "read-cvc"
        }
        topic = when (item) {
            is Item.Arithmetic -> "adding and taking away"
            is Item.Reading -> "reading short vowel words"
        }

        val c = TutorController(item, random = random)
        // `plan` and then `start` are called before the controller is published, so callers never
        // see it in an unstarted state.
        c.plan()
        c.start()
        controller = c
        // Boredom tracking restarts with each item.
        boredom.reset()

        _ui.value = _ui.value.copy(
            prompt = item.prompt,
            helpText = null,
            helpLevel = HelpLevel.NONE,
            tutorState = TutorState.ATTEMPT,
            offerBreak = false
        )
        // Listening begins only when the prompt has been spoken, but the silence watch starts at
        // once, so its 20 seconds include the speaking time.
        say(item.prompt) { listen() }
        armSilenceWatch()
    }

    /** Submit a typed or spoken answer. */
    fun submitAnswer(text: String) {
        val c = controller ?: return
        // The turn is logged before the state check, so answers given in the wrong state are
        // recorded but change nothing else.
        recordTurn("child", text)
        if (c.state != TutorState.ATTEMPT && c.state != TutorState.INDEPENDENT_CHECK) return
        silenceJob?.cancel()
        voice.cancelListening()

        when (val outcome = c.submit(text)) {
            is Outcome.Correct -> {
                boredom.onChildTurn(madeProgress = true)
                // A correct answer that does not lead to the independent check gets no reaction
                // here.
                if (outcome.next == TutorState.INDEPENDENT_CHECK) {
                    _ui.value = _ui.value.copy(tutorState = TutorState.INDEPENDENT_CHECK)
                    say("Yes! Now let's try one on your own.") { showCurrentItem(c) }
                }
            }
            is Outcome.NeedsHelp -> {
                highestHelp = maxOf(highestHelp, outcome.level)
                // `?:` keeps the first prompt that needed level 2 or higher; later ones do not
                // replace it.
                if (outcome.level.number >= 2) stuckOn = stuckOn ?: _ui.value.prompt
                // Worked out now but shown only when the clue arrives, along with that clue.
                val showBreak = boredom.onChildTurn(madeProgress = false)
                // Ask the reply source for a clue, passing the scripted help along.
                val scripted = helpFor(c, outcome.level)
                // Getting the clue can suspend, so it runs in a coroutine while the screen stays
                // as it is.
                viewModelScope.launch {
                    val spoken = BuddyReply.clue(
                        replySource,
                        hintPrompt(c.currentItem, outcome.level),
                        c.currentItem,
                        outcome.level,
                        scripted
                    )
                    // A reply that arrives after the item moved on or the session ended is dropped.
                    if (controller !== c || c.state != TutorState.HELP || _ui.value.finished) return@launch
                    _ui.value = _ui.value.copy(
                        helpText = spoken,
                        helpLevel = outcome.level,
                        tutorState = TutorState.HELP,
                        offerBreak = showBreak
                    )
                    // No listening follows the clue; the child goes on through `tryAgain`, a hint
                    // or a break.
                    say("Not quite. Here is a clue.") { }
                }
            }
            is Outcome.CheckFinished -> {
                lastCheckPassed = outcome.passed
                val praise = if (outcome.passed) "You did that one by yourself!" else "Good try. We will come back to this one."
                _ui.value = _ui.value.copy(tutorState = TutorState.FINISH)
                // Moves on to the next item whether or not the check passed.
                say(praise) { loadItem(itemIndex + 1) }
            }
        }
    }

    /** Open the microphone and submit the child's spoken answer. */
    fun listenNow() {
        val state = controller?.state
        // The microphone opens only in the two states that accept an answer.
        if (state == TutorState.ATTEMPT || state == TutorState.INDEPENDENT_CHECK) {
            listen()
        }
    }

    /** Scope-guard redirect for an utterance. */
    fun scopeRedirect(utterance: String): String? =
        WorksheetScope.check(utterance, worksheetQuestions, itemIndex + 1).redirect

    /** Read the current prompt aloud again. */
    fun repeatPrompt() {
        val prompt = _ui.value.prompt
        // After `finish` the prompt is empty, so nothing is said.
        if (prompt.isNotEmpty()) say(prompt) { }
    }

    /** Clear an offered hint and try the current item again. */
    fun tryAgain() {
        val c = controller ?: return
        // A retry makes sense only while help is showing; in any other state the call is ignored.
        if (c.state != TutorState.HELP) return
        c.retry()
        _ui.value = _ui.value.copy(helpText = null, tutorState = TutorState.ATTEMPT, offerBreak = false)
        listen()
        armSilenceWatch()
    }

    /** Timed stretch break, then re-present the item at the visual level. */
    fun startBreak() {
        val c = controller ?: return
        // The silence watch is stopped for the break, and while `onBreak` is set the timer does
        // not count down.
        silenceJob?.cancel()
        _ui.value = _ui.value.copy(offerBreak = false, onBreak = true, micNote = null)
        say("Let's stretch our arms up high. One, two, three, four, five, six, seven, eight, nine, ten.") { }
        breakJob?.cancel()
        breakJob = viewModelScope.launch {
            delay(BREAK_MS)
            boredom.reset()
            // Re-present the item at the visual level.
            if (c.state == TutorState.HELP) c.retry()
            val visual = HelpScripts.visual(c.currentItem)
            _ui.value = _ui.value.copy(
                onBreak = false,
                helpText = visual,
                helpLevel = HelpLevel.VISUAL,
                tutorState = TutorState.ATTEMPT
            )
            say("Let's look at it a different way.") { listen() }
        }
    }

    /** Ask for a hint on the current item. */
    fun requestHint() {
        val c = controller ?: return
        if (c.state != TutorState.ATTEMPT) return
        silenceJob?.cancel()
        voice.cancelListening()
        // An empty answer serves as a request for help; any outcome other than `NeedsHelp` leaves
        // everything unchanged.
        when (val outcome = c.submit("")) {
            is Outcome.NeedsHelp -> {
                highestHelp = maxOf(highestHelp, outcome.level)
                val text = helpFor(c, outcome.level)
                _ui.value = _ui.value.copy(
                    helpText = text,
                    helpLevel = outcome.level,
                    tutorState = TutorState.HELP,
                    listening = false
                )
                say("Here is a little hint.") { }
            }
            else -> Unit
        }
    }

    /** Show help at the given level for the current item. */
    fun showHelp(level: HelpLevel) {
        // Works in any tutor state and forces the screen into help at the chosen level.
        val c = controller ?: return
        highestHelp = maxOf(highestHelp, level)
        if (level.number >= 2) stuckOn = stuckOn ?: _ui.value.prompt
        val text = helpFor(c, level)
        _ui.value = _ui.value.copy(helpText = text, helpLevel = level, tutorState = TutorState.HELP)
        say(text) { }
    }

    /** Continue after a break. */
    fun resumeFromBreak() {
        breakJob?.cancel()
        // With no current item, only the break flag is cleared.
        val c = controller ?: run {
            _ui.value = _ui.value.copy(onBreak = false)
            return
        }
        boredom.reset()
        // `resumeFromBreak` cancels `breakJob`, so resuming early skips the visual re-presentation
        // that `startBreak` would have made.
        if (c.state == TutorState.HELP) c.retry()
        _ui.value = _ui.value.copy(onBreak = false, tutorState = c.state, helpText = null)
        say("Welcome back. ${_ui.value.prompt}") { }
    }

    fun speakText(text: String) {
        if (text.isNotBlank()) say(text) { }
    }

    fun stopSpeaking() {
        voice.stopSpeaking()
        _ui.value = _ui.value.copy(speaking = false, amplitude = 0f)
    }

    fun endEarly() = finish(closingWarmly = true)

    fun finish(closingWarmly: Boolean) {
        // Reaching the end of the items, the timer running out and `endEarly` all lead here; the
        // flag makes every call after the first a no-op.
        if (_ui.value.finished) return
        archiveController()
        timerJob?.cancel()
        silenceJob?.cancel()
        breakJob?.cancel()
        voice.cancelListening()
        val closing = if (closingWarmly) "Time for a break. You did great today. See you next time!" else "All done for today. Well done for trying!"
        // Clearing the prompt makes `repeatPrompt` silent and leaves later logged turns with no
        // context.
        _ui.value = _ui.value.copy(finished = true, tutorState = TutorState.FINISH, prompt = "")
        say(closing) { }
        viewModelScope.launch {
            store.recordSession(
                childId = childId,
                topic = topic.ifEmpty { "sums and reading" },
                stuckOn = stuckOn,
                states = allStates.toList(),
                passed = lastCheckPassed,
                skill = skill,
                helpUsed = highestHelp
            )
        }
    }

    private fun showCurrentItem(c: TutorController) {
        _ui.value = _ui.value.copy(tutorState = TutorState.INDEPENDENT_CHECK, prompt = c.currentItem.prompt)
        say(c.currentItem.prompt) { listen() }
    }

    private fun archiveController() {
        // Appends the controller's state log so that the summary covers every item played.
        controller?.let { allStates += it.stateLog }
        controller = null
    }

    private fun helpFor(c: TutorController, level: HelpLevel): String = when (level) {
        HelpLevel.WORKED_EXAMPLE -> c.workedExample().text
        HelpLevel.HINT -> {
            val opts = HelpScripts.explanations(c.currentItem)
            // Picks an explanation by the number of failures: 1 failure gives `opts[0]`, and 3
            // failures with two options is held at index 1. The list must not be empty, or
            // `coerceIn` throws.
            opts[(c.failures - 1).coerceIn(0, opts.lastIndex)]
        }
        HelpLevel.DEMONSTRATE -> HelpScripts.demonstrate(c.currentItem)
        else -> HelpScripts.text(c.currentItem, level)
    }

    /** Prompt for a clue that scaffolds thinking without revealing the answer. */
    private fun hintPrompt(item: Item, level: HelpLevel): String =
        "A 6 to 9 year old is working on \"${item.prompt}\". In one short, warm sentence, give a " +
            "${level.name.lowercase().replace('_', ' ')} clue that helps them think. Do not say the answer."

    private fun say(text: String, onDone: () -> Unit) {
        // A fixed amplitude drives the speaking animation until the speech-done callback sets it
        // back to zero.
        _ui.value = _ui.value.copy(buddyLine = text, speaking = true, amplitude = SPEAKING_AMPLITUDE)
        recordTurn("buddy", text)
        voice.speak(text, youngChild = schoolClass <= 2) {
            _ui.value = _ui.value.copy(speaking = false, amplitude = 0f)
            onDone()
        }
    }

    private fun recordTurn(role: String, text: String) {
        val cleanText = text.trim()
        // Blank text is not logged, and neither is anything said before a child is known.
        if (cleanText.isEmpty() || childId.isEmpty()) return
        val turn = ConversationTurn(
            id = UUID.randomUUID().toString(),
            childId = childId,
            role = role,
            text = cleanText,
            at = LocalDateTime.now().toString(),
            context = _ui.value.prompt.ifBlank { null }
        )
        // Each turn is added to the stored conversation list in its own store update.
        viewModelScope.launch {
            store.update { state -> state.copy(conversations = state.conversations + turn) }
        }
    }

    private fun listen() {
        if (!voice.listeningAvailable) {
            // With no speech recognition the child is asked to type, and nothing is listened for.
            _ui.value = _ui.value.copy(micNote = "Speech is not available here. Type your answer below.")
            return
        }
        _ui.value = _ui.value.copy(listening = true, amplitude = 0f, micNote = null)
        voice.listen(
            onResult = { answer ->
                _ui.value = _ui.value.copy(listening = false, amplitude = 0f)
                submitAnswer(answer)
            },
            onSilence = {
                _ui.value = _ui.value.copy(micNote = "Buddy is still listening. Take your time.")
            },
            onUnavailable = { message ->
                _ui.value = _ui.value.copy(listening = false, amplitude = 0f, micNote = message)
            },
            onRmsChanged = { rms ->
                if (_ui.value.listening) {
                    // Level changes are shown only while listening is still on, so a late level
                    // reading cannot move the waveform after listening stops.
                    _ui.value = _ui.value.copy(amplitude = WaveformModel.normalizeRms(rms))
                }
            }
        )
    }

    fun stopListening() {
        voice.cancelListening()
        _ui.value = _ui.value.copy(listening = false, amplitude = 0f)
    }

    /** After [SILENCE_MS] with no answer, offer a break if the boredom detector agrees. */
    private fun armSilenceWatch() {
        silenceJob?.cancel()
        silenceJob = viewModelScope.launch {
            // After 20 seconds the boredom detector decides whether a break should be offered.
            delay(SILENCE_MS)
            if (boredom.onSilence(SILENCE_MS)) _ui.value = _ui.value.copy(offerBreak = true)
        }
    }

    /** Count down; ending the timer cleanly ends the session. Pauses on break. */
    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // Ticks once a second until zero or `finish`; during a break the loop keeps running
            // without counting down, so breaks extend the session's real length.
            while (_ui.value.secondsLeft > 0 && !_ui.value.finished) {
                delay(1000)
                if (_ui.value.onBreak) continue
                _ui.value = _ui.value.copy(secondsLeft = _ui.value.secondsLeft - 1)
            }
            // Running out of time ends the session with the warm closing.
            if (!_ui.value.finished) finish(closingWarmly = true)
        }
    }

    override fun onCleared() {
        timerJob?.cancel()
        silenceJob?.cancel()
        // The voice is released here, when the view model is cleared.
        voice.release()
        super.onCleared()
    }

    private companion object {
        /**
         * The most parsed worksheet questions used in one session.
         */
        const val MAX_ITEMS = 5
        const val SILENCE_MS = 20_000L
        const val BREAK_MS = 60_000L
        const val SPEAKING_AMPLITUDE = 0.6f
    }
}
