package com.ralmeza.studybuddy.config

import kotlinx.serialization.Serializable

/**
 * "Sign in" settings for the Claude coach. The sign-in URL is only used when
 * [enabled] is set and [loginUrl] is an https URL.
 */
@Serializable
data class ClaudeLoginSetting(
    val enabled: Boolean = false,
    val loginUrl: String? = null,
)
