package com.ralmeza.studybuddy.config

/**
 * The binding of a child to a buddy bot, with the opaque [agentId] for that
 * child on the bot.
 */
data class BuddyBinding(
    val botId: String?,
    val agentId: String?,
    val status: BuddyStatus,
)
