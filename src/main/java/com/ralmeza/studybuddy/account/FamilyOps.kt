package com.ralmeza.studybuddy.account

/**
 * Family store operations used when removing a child.
 *
 * - [park] takes the child out and holds it until `purgeAt`.
 * - [pushNow] flushes the local state.
 * - [unpark] puts a parked child back in.
 * - [dropForGood] discards a parked child.
 */
interface FamilyOps {
    /**
     * Returns the ParkedChild that unpark and dropForGood later take back, or null when the child
     * is not on this device.
     */
    suspend fun park(childId: String, purgeAt: Long): ParkedChild?
    suspend fun pushNow(): Boolean
    suspend fun unpark(parked: ParkedChild)
    suspend fun dropForGood(parked: ParkedChild)
}
