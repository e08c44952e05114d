package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Optional kirti-specific extras attached to a heartbeat tick: jackpot draw,
 * coin balance, newly-unlocked awards, and the active study-time summary.
 * Each field falls back to null, zero, false or an empty list when absent.
 */
@Serializable
data class KHeartbeat(
    val jackpot: KJackpot? = null,
    val creditedSec: Int = 0,
    val won: Boolean = false,
    val coins: KCoins? = null,
    val newAwards: List<KAwardBrief> = emptyList(),
    val activeTime: KActiveTime? = null,
)
