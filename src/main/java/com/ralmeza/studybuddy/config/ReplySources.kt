package com.ralmeza.studybuddy.config

/**
 * Picks the reply source: when the child has an agent and a transport is
 * available, replies come through that agent. Otherwise the scripted floor answers.
 */
object ReplySources {
    fun forChild(agentId: String?, transport: AgentTransport?): ReplySource {
        // Either a missing agent id or missing transport yields the scripted floor.
        if (agentId == null || transport == null) return ScriptedReplies
        return AgentReplySource(agentId, transport)
    }
}
