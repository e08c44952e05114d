package com.ralmeza.studybuddy.config

import kotlinx.serialization.Serializable

/**
 * A hosted agent ("bot") in a shared pool. Each bot serves at most [capacity]
 * children at once.
 *
 * This module only does the *assignment* of children to bots.
 */
@Serializable
data class AgentBot(
    /** Stable id of this bot. */
    val id: String,
    /** How many children this bot serves at once. */
    val capacity: Int,
    val enabled: Boolean = true,
)
