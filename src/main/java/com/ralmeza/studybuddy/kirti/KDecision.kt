package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty text or null.
 */
@Serializable
data class KDecision(
    val decision: String = "",
    val at: String? = null,
    val note: String? = null,
    val rewardId: String? = null,
    /** Who took the decision, as the server names them. */
    val by: String? = null,
)
