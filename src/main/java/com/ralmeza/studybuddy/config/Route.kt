package com.ralmeza.studybuddy.config

/** Where a reply may come from. */
sealed class Route {
    data class Provider(val provider: String, val keyRef: String?) : Route()
    /**
     * Fallback holds no data, so one shared instance serves every use.
     */
    data object Fallback : Route()
}
