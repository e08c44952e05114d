package com.ralmeza.studybuddy.config

import kotlinx.serialization.Serializable

/**
 * Cloud sync controls.
 */
@Serializable
data class CloudSyncSetting(
  val enabled: Boolean = false,
  val baseUrl: String? = null,
)
