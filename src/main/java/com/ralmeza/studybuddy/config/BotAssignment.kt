package com.ralmeza.studybuddy.config

/**
 * Result of AgentRouter.assign, which always returns exactly one of these three outcomes.
 */
sealed class BotAssignment {
    data class Bot(val id: String) : BotAssignment()

    /** Every configured bot is full; another bot must be registered. */
    data object NeedsNewBot : BotAssignment()

    /** No bots configured yet. */
    data object NoneConfigured : BotAssignment()
}
