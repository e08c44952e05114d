package com.ralmeza.studybuddy.config

/** Where a reply comes from. Scripted is the floor and needs no network. */
interface ReplySource {
    /**
     * Null means no reply; ScriptedReplies always returns it.
     */
    suspend fun reply(prompt: String): String?
}
