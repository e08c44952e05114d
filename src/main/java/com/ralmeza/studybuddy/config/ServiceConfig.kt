package com.ralmeza.studybuddy.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Single source of truth for which provider the app talks to.
 */
@Serializable
data class ServiceConfig(
    val stt: ProviderSetting = ProviderSetting("platform"),
    val llm: ProviderSetting = ProviderSetting("scripted"),
    val vision: ProviderSetting = ProviderSetting("none"),
    /** Claude account login state. */
    val claudeLogin: ClaudeLoginSetting = ClaudeLoginSetting(),
    /** Google Classroom settings. */
    val classroom: ClassroomSetting = ClassroomSetting(),
    val agentBots: List<AgentBot> = emptyList(),
    /** Cloud sync backend settings. */
    val cloudSync: CloudSyncSetting = CloudSyncSetting(),
    /** Google sign-in settings. */
    val googleAuth: GoogleAuthSetting = GoogleAuthSetting(),
) {
    companion object {
        /**
         * Every field takes its constructor default: platform STT, scripted LLM, no vision.
         */
        val DEFAULT = ServiceConfig()

        /**
         * Parse provider settings, falling back to [DEFAULT] on malformed input,
         * then let [ApiBaseOverride] have the final say.
         */
        fun parse(json: String): ServiceConfig {
            val settings = runCatching {
                // Unknown keys are ignored and missing keys take the constructor defaults, so only
                // malformed JSON or mistyped values fall back to DEFAULT.
                Json { ignoreUnknownKeys = true }.decodeFromString<ServiceConfig>(json)
            }.getOrDefault(DEFAULT)
            // This also runs on the DEFAULT fallback, so the override applies even when parsing
            // fails.
            return ApiBaseOverride.applyTo(settings)
        }
    }
}
