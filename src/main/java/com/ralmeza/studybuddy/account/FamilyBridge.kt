package com.ralmeza.studybuddy.account

/**
 * Seam between the email login and the family sync.
 */
interface FamilyBridge {
    /** Returns the local device's current family_id. */
    suspend fun deviceFamilyId(): String?

    /**
     * Called after a successful email login with the account's [accountFamilyId].
     * Returns whether the family was brought onto the device.
     */
    suspend fun afterLogin(accountFamilyId: String): Boolean
}
