/*
 * Holds one shop item as a serializable value record, with a default for every property.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, so createdAt stays null unless supplied.
 */
@Serializable
data class KShopItem(
    val id: String = "",
    val title: String = "",
    val emoji: String = "🎁",
    val price: Int = 0,
    val metal: String = "gold",
    val active: Boolean = true,
    val createdAt: String? = null,
)
