package com.ralmeza.studybuddy.tutor

import kotlin.random.Random

/**
 * One tutoring loop per item. The controller holds no model: text from a model is screened by
 * [guardModelOutput] before it is shown.
 */
class TutorController(
    private val original: Item,
    /** When a prerequisite is known to be missing, every help step is a demonstration. */
    private val prerequisiteMissing: Boolean = false,
    /** Pass a seeded `Random` only in tests. */
    private val random: Random = Random.Default,
) {
    var state: TutorState = TutorState.INTAKE
        private set
    /**
     * Starts with INTAKE and gets one entry per transition, so the log always begins with the
     * initial state.
     */
    val stateLog: MutableList<TutorState> = mutableListOf(TutorState.INTAKE)

    var helpLevel: HelpLevel = HelpLevel.NONE
        private set
    var failures: Int = 0
        private set
    var independentPassed: Boolean? = null
        private set
    private var guardRejections: Int = 0

    /** The item currently being put to the child — the original during attempts, a fresh
     * variant once an attempt is won, for the independent check. */
    var currentItem: Item = original
        private set

    /** How many model texts the guard has rejected. */
    val rejectionCount: Int
        get() = guardRejections

    /**
     * All state changes go through here so that state and stateLog stay in step.
     */
    private fun enter(next: TutorState) {
        state = next
        stateLog += next
    }

    fun plan() {
        enter(TutorState.PLAN)
    }

    fun start() {
        enter(TutorState.ATTEMPT)
    }

    /**
     * One submitted answer. Returns whether the item is now won and, when it isn't, which help
     * comes next.
     */
    fun submit(childAnswer: String): Outcome {
        check(state == TutorState.ATTEMPT || state == TutorState.INDEPENDENT_CHECK) {
            "submit() is only valid in ATTEMPT or INDEPENDENT_CHECK, was $state"
        }
        val correct = isCorrect(childAnswer, currentItem)
        // The check finishes without touching failures or helpLevel.
        if (state == TutorState.INDEPENDENT_CHECK) {
            // One shot at the check, whatever the answer.
            independentPassed = correct
            enter(TutorState.FINISH)
            return Outcome.CheckFinished(correct)
        }
        return if (correct) {
            // The independent check is taken on another item of the same kind.
            currentItem = original.variant(random)
            enter(TutorState.INDEPENDENT_CHECK)
            Outcome.Correct(TutorState.INDEPENDENT_CHECK)
        } else {
            // Counted before the help level is chosen, so the first failure gives HINT.
            failures += 1
            helpLevel = nextHelpLevel()
            enter(TutorState.HELP)
            Outcome.NeedsHelp(helpLevel)
        }
    }

    /** After the help is shown, the child tries again. */
    fun retry() {
        check(state == TutorState.HELP) { "retry() is only valid in HELP, was $state" }
        enter(TutorState.ATTEMPT)
    }

    /**
     * Every failure climbs one rung; a known missing prerequisite goes straight to the
     * demonstration.
     */
    internal fun nextHelpLevel(): HelpLevel = when {
        prerequisiteMissing -> HelpLevel.DEMONSTRATE
        failures >= 4 -> HelpLevel.DEMONSTRATE
        failures == 3 -> HelpLevel.WORKED_EXAMPLE
        failures == 2 -> HelpLevel.VISUAL
        else -> HelpLevel.HINT
    }

    /** Checks model text against the current item and help level, counting rejections. */
    fun guardModelOutput(text: String): GuardResult {
        // helpLevel keeps the last help given. If the first attempt was won, it is still NONE.
        val result = AnswerGuard.check(text, currentItem, helpLevel)
        if (result is GuardResult.Rejected) {
            guardRejections++
        }
        return result
    }

    /** Plain message used when the model is unavailable; it does not name the answer. */
    fun fallbackHint(): String = when (helpLevel) {
        HelpLevel.DEMONSTRATE -> "Let's look at it together. ${currentItem.prompt}"
        else -> "Think about what the numbers in the question tell you. Try once more."
    }

    /**
     * A worked example built on a variant of the original item, kept only if the guard allows it
     * against the original; otherwise a generic tip.
     */
    fun workedExample(): WorkedExample {
        // Bounded so that a guard rejecting every variant cannot loop forever; after 20 rejections
        // the generic tip is used.
        repeat(MAX_EXAMPLE_TRIES) {
            val candidate = original.variant(random)
            val text = "${candidate.prompt} The answer is ${candidate.answer}."
            // Checked against the original, so a variant whose text would reveal the original's
            // answer is dropped.
            if (AnswerGuard.check(text, original, HelpLevel.WORKED_EXAMPLE) is GuardResult.Allowed) {
                return WorkedExample(text)
            }
        }
        return WorkedExample("Look at the numbers in the question and count on from the first one.")
    }

    /**
     * Reading answers are trimmed and compared ignoring case; the stored answer is not trimmed.
     */
    private fun isCorrect(childAnswer: String, item: Item): Boolean = when (item) {
        is Item.Arithmetic -> MathsChecker.matches(childAnswer, item.answer)
        is Item.Reading -> childAnswer.trim().equals(item.answer, ignoreCase = true)
    }

    private companion object {
        const val MAX_EXAMPLE_TRIES = 20
    }
}
