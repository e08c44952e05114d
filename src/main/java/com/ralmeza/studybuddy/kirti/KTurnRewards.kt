/*
 * Serializable silver and gold counts with optional totals, awards and streak; defaults let absent
 * keys decode.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KTurnRewards(
    val silver: Int = 0,
    val gold: Int = 0,
    val totals: KCoins? = null,
    val newAwards: List<KAwardBrief> = emptyList(),
    val streak: KStreak? = null,
)
