package com.ralmeza.studybuddy.config

import android.content.Context

/**
 * Debug override of the Cloud/App endpoint the app syncs to.
 */
object ApiBaseOverride {

    private const val PREFS = "debug_api"
    private const val KEY = "apiBase"

    /**
     * Volatile so every thread reads the latest value. While this is null, applyTo and isOverride
     * leave everything unchanged.
     */
    @Volatile var base: String? = null
        private set

    /** Reads the saved override, if any, into [base]. */
    fun load(context: Context) {
        base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.takeIf { valid(it) }?.trim()?.trimEnd('/')
    }

    /**
     * Saves [url] as the override and returns it as stored (trimmed, no trailing slash). A blank
     * or null [url] clears the override; an invalid one changes nothing and returns null.
     */
    fun save(context: Context, url: String?): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (url.isNullOrBlank()) {
            prefs.edit().remove(KEY).apply()
            base = null
            return null
        }
        if (!valid(url)) return null
        val clean = url.trim().trimEnd('/')
        prefs.edit().putString(KEY, clean).apply()
        base = clean
        return clean
    }

    /** True if [url], trimmed, is a full http(s) URL. */
    fun valid(url: String?): Boolean =
        url != null && Regex("""^https?://[^\s/]+(:\d+)?(/\S*)?$""").matches(url.trim())

    /** Applies the override to [config], or returns it untouched when unset. */
    fun applyTo(config: ServiceConfig): ServiceConfig {
        val override = base ?: return config
        // The cloudSync arguments are positional, so reordering that type's fields would silently
        // change what true and override set.
        return config.copy(
            cloudSync = config.cloudSync.copy(true, override),
        )
    }

    /** True if an override is set and [url], without trailing slashes, equals it. */
    fun isOverride(url: String?): Boolean =
        base != null && url != null && url.trimEnd('/') == base
}
