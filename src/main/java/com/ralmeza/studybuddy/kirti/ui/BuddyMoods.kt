package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KirtiPhase

/**
 * Reaction layer for Kirti: picks her mood and where her eyes look.
 */
object BuddyMoods {
    /** Idle time (no interaction) before Kirti gets sleepy. */
    const val SLEEPY_AFTER_MS = 60_000L

    /** How long one reaction lasts. */
    const val REACTION_MS = 4_000L

    /**
     * Resolve which [BuddyMood] should win this frame, by priority.
     *
     *   celebrating > active reaction > thinking/loading > paused/error (calm)
     *   > long idle (sleepy) > TV look-at-screen > listening > calm.
     *
     * @param reaction the mood latched by the last real event, or null (→ phase default)
     * @param idleMs ms since the last real interaction; only consulted while listening or in touch phase
     */
    fun pick(
        phase: KirtiPhase?,
        reaction: BuddyMood?,
        idleMs: Long,
        tv: Boolean,
        celebrating: Boolean,
    ): BuddyMood = when {
        // Branches are checked top to bottom, so celebrating beats even a latched reaction.
        celebrating -> BuddyMood.EXCITED
        // A latched reaction always wins over a stale/missing phase mapping.
        reaction != null && reaction != BuddyMood.CALM -> reaction
        // A CALM reaction counts as no reaction and falls through to the phase rules.
        phase == KirtiPhase.THINKING || phase == KirtiPhase.LOADING -> BuddyMood.THINKING
        // Paused and error stay calm however long the idle, since they are checked before the
        // sleepy rule.
        phase == KirtiPhase.PAUSED || phase == KirtiPhase.ERROR -> BuddyMood.CALM
        // Sustained idle while listening or in touch phase → she dozes.
        (phase == KirtiPhase.LISTENING || phase == KirtiPhase.TOUCH) && idleMs >= SLEEPY_AFTER_MS ->
            BuddyMood.SLEEPY
        // For TOUCH this is reached only when idle is under SLEEPY_AFTER_MS, so a dozing Kirti
        // never looks at the TV.
        tv && (phase == KirtiPhase.SPEAKING || phase == KirtiPhase.TOUCH) -> BuddyMood.LOOKING
        phase == KirtiPhase.LISTENING -> BuddyMood.LISTENING
        else -> BuddyMood.CALM
    }

    /**
     * Where Kirti's eyes aim, relative to her head center, each axis
     * ~[-1,1]. Returns null for [BuddyMood.CALM].
     */
    fun gaze(mood: BuddyMood): Pair<Float, Float>? = when (mood) {
        BuddyMood.CALM -> null
        BuddyMood.HAPPY -> 0f to -0.10f      // slightly up
        BuddyMood.ENCOURAGE -> 0f to 0.20f   // slightly down
        // Positive y aims down and negative y up; THINKING and LOOKING aim to opposite sides.
        BuddyMood.THINKING -> 0.55f to -0.70f // up and to the side
        BuddyMood.LISTENING -> 0.05f to 0.25f // slightly forward/down
        BuddyMood.EXCITED -> 0f to 0f        // straight ahead
        BuddyMood.SLEEPY -> 0f to 0.35f      // gaze drops
        BuddyMood.LOOKING -> -0.90f to 0.15f // far to the side
    }
}
