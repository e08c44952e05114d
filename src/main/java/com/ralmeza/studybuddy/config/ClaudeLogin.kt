package com.ralmeza.studybuddy.config

/**
 * "Sign in" for the Claude coach, gated on config: with
 * [ClaudeLoginSetting.enabled] off, no login URL, or a URL that is not https,
 * no sign-in URL is offered.
 */
object ClaudeLogin {
    /** The configured sign-in URL, or null when sign-in is off / invalid. */
    fun signInUrl(config: ServiceConfig): String? {
        val url = config.claudeLogin.loginUrl ?: return null
        return url.takeIf { config.claudeLogin.enabled && it.startsWith("https://") }
    }
}
