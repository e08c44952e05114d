package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** A coin balance. `silver` can be negative. */
@Serializable
data class KCoins(
    val gold: Int = 0,
    val silver: Int = 0,
    val silverDebt: Int = 0,
) {
    /** Silver still owed: the larger of the debt and a negative silver balance. */
    val owed: Int get() = maxOf(silverDebt, maxOf(-silver, 0))
}
