/*
 * Pairs an optional shop request with coins; missing fields decode as null.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KShopRequested(
    val request: KShopRequest? = null,
    val coins: KCoins? = null,
)
