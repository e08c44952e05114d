/*
 * Serializable bundle of shop items, requests and a KCoins value; each field falls back to its
 * default when absent from input.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KChildShop(
    val items: List<KShopItem> = emptyList(),
    val requests: List<KShopRequest> = emptyList(),
    val coins: KCoins = KCoins(),
)
