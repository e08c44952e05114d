package com.ralmeza.studybuddy.config

/** The floor reply source: never answers. */
object ScriptedReplies : ReplySource {
    /**
     * Always null and touches nothing, so it works with no network.
     */
    override suspend fun reply(prompt: String): String? = null
}
