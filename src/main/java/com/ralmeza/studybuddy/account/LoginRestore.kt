package com.ralmeza.studybuddy.account

import com.ralmeza.studybuddy.data.FamilyState

/**
 * Pure rule for what a sign-in does with this device's family state and the one the account has on
 * the server.
 */
object LoginRestore {

    /**
     * [remoteState] is null when the server holds no family for the account.
     * - Nothing on the server, or this device already is the account's family: keep and push.
     * - Nothing worth keeping on this device: apply the remote as it is.
     * - An empty family on the server and children here: this device's state becomes the baseline.
     * - Both hold children of different families: the account's wins, this device's is backed up first.
     */
    fun plan(local: FamilyState, familyId: String, remoteState: FamilyState?): RestorePlan = when {
        remoteState == null -> RestorePlan.KeepAndPush
        local.familyId.isNotBlank() && local.familyId == familyId -> RestorePlan.KeepAndPush
        local.children.isEmpty() -> RestorePlan.ApplyRemote(backupLocalFirst = false)
        remoteState.children.isEmpty() -> RestorePlan.AdoptLocalAndPush
        else -> RestorePlan.ApplyRemote(backupLocalFirst = true)
    }
}
