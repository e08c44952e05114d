package com.ralmeza.studybuddy.config

/**
 * Binds a child to a bot in the pool: assigns them to an existing bot with
 * capacity, or flags that a new bot must be registered first.
 */
object BuddyProvisioner {

    /**
     * Only a Bot assignment fills botId and agentId. The handle is "<botId>:sb-<childId>", so bot
     * b1 and child 42 give "b1:sb-42".
     */
    fun attach(
        bots: List<AgentBot>,
        currentLoad: Map<String, Int>,
        childId: String,
        existing: String? = null,
    ): BuddyBinding =
        when (val assignment = AgentRouter.assign(bots, currentLoad, existing)) {
            is BotAssignment.Bot -> BuddyBinding(
                botId = assignment.id,
                agentId = agentHandle(assignment.id, childId),
                status = BuddyStatus.CONNECTED,
            )
            // Every enabled bot is full, so the child waits for a slot.
            BotAssignment.NeedsNewBot -> BuddyBinding(
                botId = null,
                agentId = null,
                status = BuddyStatus.WAITING_FOR_SLOT,
            )
            BotAssignment.NoneConfigured -> BuddyBinding(
                botId = null,
                agentId = null,
                status = BuddyStatus.PENDING,
            )
        }

    // Handle for this child on that bot.
    private fun agentHandle(botId: String, childId: String): String =
        "$botId:sb-$childId"
}
