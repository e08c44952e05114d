/*
 * Describes one shop request as a serializable record; because every property has a default,
 * kotlinx.serialization can decode input that omits any of them.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KShopRequest(
    val id: String = "",
    val childId: String = "",
    val itemId: String = "",
    val title: String = "",
    val emoji: String? = null,
    val price: Int = 0,
    val metal: String = "gold",
    val status: String = "pending",
    val createdAt: String? = null,
    val decidedAt: String? = null,
    val childName: String? = null
)
