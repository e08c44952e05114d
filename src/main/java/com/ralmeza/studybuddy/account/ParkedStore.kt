package com.ralmeza.studybuddy.account

/**
 * Platform storage of the parked children.
 */
interface ParkedStore {
    suspend fun all(): List<ParkedChild>
    suspend fun put(p: ParkedChild)
    /**
     * Removal needs only the child id, not the full record.
     */
    suspend fun remove(childId: String)
}
