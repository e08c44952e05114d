package com.ralmeza.studybuddy.config

import kotlinx.serialization.Serializable

/**
 * Google Sign-In controls.
 */
@Serializable
data class GoogleAuthSetting(
  val enabled: Boolean = false,
  val webClientId: String? = null,
) {
  /** True only when enabled and a non-blank client id is configured. */
  val usable: Boolean get() = enabled && !webClientId.isNullOrBlank()
}
