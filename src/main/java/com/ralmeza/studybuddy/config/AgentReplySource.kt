package com.ralmeza.studybuddy.config

/**
 * A [ReplySource] that hands each turn to the agent assigned to this child
 * through [AgentTransport].
 */
class AgentReplySource(
    /** The bot bound to this child. Null means no bot has been connected yet. */
    private val agentId: String?,
    private val transport: AgentTransport?,
) : ReplySource {

    /**
     * Returns null when no bot is bound, when ask throws, or when the answer is blank, so callers
     * cannot tell these apart.
     */
    override suspend fun reply(prompt: String): String? {
        val agent = agentId ?: return null
        val via = transport ?: return null
        // Use the agent's answer if it gave a non-blank one; otherwise null.
        return runCatching { via.ask(agent, prompt) }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }
}
