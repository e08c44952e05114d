package com.ralmeza.studybuddy.kirti.voice

/**
 * Pure arithmetic behind [BuddyVoice], split out so it is JVM-testable.
 */
internal object BuddyVoiceRules {

    /** sherpa speaker ids in the voice model. */
    const val BLOOM_SID = 0     // the original voice
    const val BUDDY_SID = 5     // the Buddy's own timbre

    /** Speaker id for a voice name: "buddy" gets [BUDDY_SID], anything else [BLOOM_SID]. */
    fun sid(voice: String): Int = if (voice == "buddy") BUDDY_SID else BLOOM_SID

    /**
     * Synthesis speed for a requested rate: the base speed scaled by the
     * user rate over the neutral 0.95, clamped to a sane synth range.
     */
    const val BASE_SPEED = 0.76f
    /**
     * At this rate, speed() returns exactly BASE_SPEED.
     */
    const val DEFAULT_RATE = 0.95f
    /**
     * Rate 0.95 gives 0.76. Rate 1.9 gives 1.52, clamped to 1.30. Rate 0.5 gives about 0.40,
     * clamped to 0.55.
     */
    fun speed(rate: Float): Float = (BASE_SPEED * (rate / DEFAULT_RATE)).coerceIn(0.55f, 1.30f)

    /** Number of synthesis steps. */
    const val NUM_STEPS = 5

    /**
     * Cache identity: the same text at the same voice+speed reuses its clip,
     * any other speed renders its own (the speed is baked at synth time).
     */
    fun speedTag(speed: Float): String = Math.round(speed * 100).let { "${it / 100}.${(it % 100).toString().padStart(2, '0')}" }
    fun key(voice: String, speed: Float, text: String): String =
        TtsPolicy.key("$voice@${speedTag(speed)}", text)

    /** Minimum total RAM, in bytes, for the voice model. */
    const val MIN_RAM_BYTES: Long = 3L * 1024 * 1024 * 1024 // 3221225472

    /** Whether the device may run the model. `lowRamDevice` is the OS's own low-RAM flag. */
    fun capable(totalMemBytes: Long, lowRamDevice: Boolean): Boolean =
        !lowRamDevice && totalMemBytes >= MIN_RAM_BYTES

    /** Synth threads for a core count: 2 from four cores up, else 1. */
    fun threads(cores: Int): Int = if (cores >= 4) 2 else 1

    /** A loaded model is released after this long idle. */
    const val IDLE_RELEASE_MS = 10 * 60_000L

    /** Grace to collect the first clip of a wave. */
    const val WAIT_FIRST_MS = 3_500L

    /** Grace for the NEXT clip of a wave. */
    const val WAIT_NEXT_MS = 6_000L

    /** How many late arrivals may still join before the wave closes. */
    const val MAX_LATE = 2

    /** Grace for a cold single voice (chat reply, tap). */
    const val WAIT_COLD_MS = 400L
}
