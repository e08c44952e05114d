package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** How many awards are unlocked out of the total. */
@Serializable
data class KAwardCount(val unlocked: Int = 0, val total: Int = 0)
