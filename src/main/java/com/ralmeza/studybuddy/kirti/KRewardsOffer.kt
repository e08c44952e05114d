/*
 * Carries a serializable gold and silver offer, each amount defaulting to zero when absent.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable data class KRewardsOffer(val gold: Int = 0, val silver: Int = 0)
