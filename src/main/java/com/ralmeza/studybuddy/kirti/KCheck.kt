/*
 * Serializable pair of a status string and optional text; absent fields decode as empty status and
 * null text.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KCheck(val status: String = "", val wasText: String? = null)
