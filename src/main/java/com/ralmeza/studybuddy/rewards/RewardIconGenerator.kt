package com.ralmeza.studybuddy.rewards

/**
 * Turns a reward title into an icon, returned as a string.
 */
interface RewardIconGenerator {
    /**
     * This is a suspend function, so it must be called from a coroutine.
     */
    suspend fun generate(title: String): String
}
