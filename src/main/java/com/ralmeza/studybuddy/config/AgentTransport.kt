package com.ralmeza.studybuddy.config

/**
 * Implementations may throw; AgentReplySource turns any throw into a null reply.
 */
interface AgentTransport {
    /**
     * Asks the agent [agentId] for a reply to [prompt]. Failures may throw;
     * callers are expected to catch them.
     */
    suspend fun ask(agentId: String, prompt: String): String
}
