package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One turn of a Kirti session. */
@Serializable
data class KTurn(
    val say: String = "",
    val questionId: String? = null,
    val questionIndex: Int? = null,
    val total: Int = 0,
    val stage: String = "question",
    val expectsAnswer: Boolean = false,
    val done: Boolean = false,
    val hints: List<String> = emptyList(),
    val imageUrl: String? = null,
    val imageWidth: Int? = null,
    val imageHeight: Int? = null,
    val questionText: String? = null,
    val questionN: Int? = null,
    val verdict: String? = null,
    val rewards: JsonElement? = null,
    val rewardsOffer: JsonElement? = null,
    val scene: JsonElement? = null,
    val region: KRegion? = null
)
