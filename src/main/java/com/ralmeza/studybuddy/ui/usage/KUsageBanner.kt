/*
 * Holds one usage banner's text, tone and optional bar and action as a serializable value.
 */
package com.ralmeza.studybuddy.ui.usage

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class KUsageBanner(
    val tone: String = "info",
    val title: String = "",
    val detail: String? = null,
    val bar: Double? = null,
    val action: String? = null,
    val actionLabel: String? = null,
    val childTitle: String? = null,
)
