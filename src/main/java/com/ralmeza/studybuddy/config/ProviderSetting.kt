/*
 * Serializable settings for one provider, with a flag derived from them.
 */
package com.ralmeza.studybuddy.config

import kotlinx.serialization.Serializable

@Serializable
data class ProviderSetting(
    val provider: String,
    val enabled: Boolean = false,
    val keyRef: String? = null,
) {
    /**
     * Enabling is not enough: "none", "platform" and "scripted" are never usable, even when
     * enabled.
     */
    val usable: Boolean
        get() = enabled && provider != "none" && provider != "platform" && provider != "scripted"
}
