package com.ralmeza.studybuddy.config

/**
 * Pure policy that maps a [ServiceConfig] to one route per capability.
 */
object CapabilityRouter {

    /**
     * Each capability is routed on its own setting, so one can fall back while others use
     * providers.
     */
    fun speechToText(config: ServiceConfig): Route =
        route(config.stt)

    fun llm(config: ServiceConfig): Route =
        route(config.llm)

    fun vision(config: ServiceConfig): Route =
        route(config.vision)

    // A usable setting routes to its provider; anything else falls back.
    private fun route(setting: ProviderSetting): Route =
        if (setting.usable) Route.Provider(setting.provider, setting.keyRef) else Route.Fallback
}
