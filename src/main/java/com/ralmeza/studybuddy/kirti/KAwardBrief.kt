package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** Slim award reference: id, title, icon and optional tier. */
@Serializable
data class KAwardBrief(
    val id: String = "",
    val title: String = "",
    val icon: String = "🏅",
    val tier: String? = null,
)
