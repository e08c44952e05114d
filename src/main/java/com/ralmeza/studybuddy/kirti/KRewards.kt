/*
 * Holds a serializable rewards snapshot grouping streak, coins, jackpot and award counts.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from input decode to those defaults.
 */
@Serializable
data class KRewards(
    val today: String? = null,
    val streak: KStreak = KStreak(),
    val coins: KCoins = KCoins(),
    val jackpot: KJackpot = KJackpot(),
    val awards: KAwardCount = KAwardCount(),
    val activeTime: KActiveTime? = null,
)
