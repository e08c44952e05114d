package com.ralmeza.studybuddy.config

/**
 * Routes a child to a bot in the pool: reuse their existing bot if it is still
 * enabled, else the first bot with capacity, else signal that a new bot is needed.
 */
object AgentRouter {

    /**
     * Picks a bot for a child, or null if every enabled bot is at capacity.
     *
     * @param bots the pool, in preference order
     * @param loadById current assignment count per bot id
     */
    fun pick(bots: List<AgentBot>, loadById: Map<String, Int>): AgentBot? =
        bots.firstOrNull { it.enabled && (loadById[it.id] ?: 0) < it.capacity }

    /**
     * Decides which bot should serve a child: the [existing] one if it is still
     * enabled, else the first bot with capacity, else "needs a new bot".
     */
    fun assign(
        bots: List<AgentBot>,
        currentLoad: Map<String, Int>,
        existing: String? = null,
    ): BotAssignment {
        // Disabled bots are dropped first, so a child whose existing bot is disabled gets
        // reassigned.
        val usable = bots.filter { it.enabled }
        if (usable.isEmpty()) return BotAssignment.NoneConfigured

        // Already assigned and still usable → keep it.
        if (existing != null && usable.any { it.id == existing }) {
            // The existing bot is kept whatever its load; capacity is checked only for new
            // assignments.
            return BotAssignment.Bot(existing)
        }

        // A missing load entry counts as zero. With capacity 3, load 3 is full and load 2 takes
        // the child.
        val target = usable.firstOrNull { (currentLoad[it.id] ?: 0) < it.capacity }
        return target?.let { BotAssignment.Bot(it.id) } ?: BotAssignment.NeedsNewBot
    }
}
