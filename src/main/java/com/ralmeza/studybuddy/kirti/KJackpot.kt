package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

// ────────────────────────── Jackpot ────────────
//
// activeSec counts up toward needSec (30 minutes by default); nextAt and
// secondsLeft are only present when the server sends them.
@Serializable
data class KJackpot(
    val state: String = "open",
    val activeSec: Int = 0,
    val needSec: Int = 1800,
    val prizeGold: Int = 10,
    val nextAt: String? = null,
    val secondsLeft: Long? = null,
)
