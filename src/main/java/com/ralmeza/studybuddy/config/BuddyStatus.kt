package com.ralmeza.studybuddy.config

/**
 * Maps one to one from BotAssignment through BuddyProvisioner.attach.
 */
enum class BuddyStatus {
    /** A buddy is bound to this child. */
    CONNECTED,
    /** No bot has capacity; a new bot must be registered. */
    WAITING_FOR_SLOT,
    /** Not yet set up; no bots are configured. */
    PENDING,
}
