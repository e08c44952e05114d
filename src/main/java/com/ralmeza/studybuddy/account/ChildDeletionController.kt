package com.ralmeza.studybuddy.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Deletes a child after the grown-up confirms the name and a code sent by
 * email, and tracks the grace period before the deletion becomes final.
 */
class ChildDeletionController(
    private val api: AccountApi,
    private val session: () -> StoredSession?,
    private val parked: ParkedStore,
    private val family: FamilyOps,
    private val scheduler: DeletionScheduler,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Kept apart from the UI state. verify does nothing once cancel has cleared it.
     */
    private var childId: String? = null

    private val _ui = MutableStateFlow<DeleteChildUi?>(null)
    val ui: StateFlow<DeleteChildUi?> = _ui

    private val _pending = MutableStateFlow<List<PendingDeletion>>(emptyList())
    val pending: StateFlow<List<PendingDeletion>> = _pending

    /** One-off messages for the user. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    // Pending deletions known only from the server, for children that are not
    // parked on this device.
    private var serverOnly: List<PendingDeletion> = emptyList()

    fun begin(childId: String, childName: String) {
        this.childId = childId
        _ui.value = DeleteChildUi(childName)
    }

    /**
     * In the Verify stage "12-34 56x" becomes "123456". In the Confirm stage the name is kept as
     * typed.
     */
    fun onTyped(text: String) = _ui.update { ui ->
        ui?.copy(
            // The code is digits only, at most six.
            typed = if (ui.stage == DeleteChildStage.Verify)
                text.filter(Char::isDigit).take(6) else text,
            error = null,
        )
    }

    fun cancel() {
        childId = null
        _ui.value = null
    }

    fun clearNotice() {
        _notice.value = null
    }

    /** Checks the typed name, then emails a code. */
    suspend fun confirmName() {
        val current = _ui.value ?: return
        if (current.stage != DeleteChildStage.Confirm) return
        // Trimmed and case-insensitive, so "  ava " matches "Ava".
        if (current.typed.trim().equals(current.childName.trim(), ignoreCase = true)) {
            sendCode()
        } else {
            _ui.value = current.copy(error = "Type ${current.childName} to confirm")
        }
    }

    /** Sends the email code again. */
    suspend fun resendCode() {
        if (_ui.value?.stage == DeleteChildStage.Verify) sendCode()
    }

    private suspend fun sendCode() {
        val account = session()
        if (account == null) {
            fail("Sign in with your email first")
            return
        }
        when (val sent = api.startEmail(account.email)) {
            is ApiResult.Ok -> _ui.update {
                // Clears the typed name so the code field starts empty.
                it?.copy(stage = DeleteChildStage.Verify, typed = "", error = null)
            }
            is ApiResult.Err -> fail(EmailLoginController.friendly(sent))
            ApiResult.Offline -> fail(OFFLINE_VERIFY)
        }
    }

    /** Verified and deleted in one move. */
    suspend fun verify() {
        val current = _ui.value ?: return
        val targetId = childId ?: return
        if (current.stage != DeleteChildStage.Verify) return
        // onTyped keeps only digits, so a length of 6 is the whole format check.
        if (current.typed.length != 6) {
            fail("Enter the 6-digit code from the email")
            return
        }
        val account = session()
        if (account == null) {
            fail("Sign in with your email first")
            return
        }
        val reauthToken = when (val reauth = api.reauth(account.token, current.typed)) {
            is ApiResult.Ok -> reauth.value
            is ApiResult.Err -> {
                fail(EmailLoginController.friendly(reauth))
                return
            }
            ApiResult.Offline -> {
                fail(OFFLINE_VERIFY)
                return
            }
        }

        // Push local changes before asking the server to delete.
        family.pushNow()
        when (val deleted = api.deleteChild(account.token, targetId, reauthToken)) {
            is ApiResult.Ok -> scheduled(targetId, current.childName, deleted.value.purgeAt, queued = false, reauthToken = null)
            is ApiResult.Err -> when {
                // Already scheduled: use the server's purge time.
                deleted.status == 409 && deleted.purgeAt != null ->
                    scheduled(targetId, current.childName, deleted.purgeAt, queued = false, reauthToken = null)
                deleted.status == 404 -> fail(
                    "This child is not backed up yet. Connect to the internet and try again.",
                )
                else -> fail(EmailLoginController.friendly(deleted))
            }
            // Offline: queue the deletion and start the grace period from this
            // device's clock.
            ApiResult.Offline -> scheduled(
                targetId, current.childName,
                purgeAt = now() + ChildDeletionController.GRACE_MS,
                queued = true, reauthToken = reauthToken,
            )
        }
    }

    private suspend fun scheduled(
        childId: String, childName: String, purgeAt: Long, queued: Boolean, reauthToken: String?,
    ) {
        val removed = family.park(childId, purgeAt)
        if (removed != null) {
            // A queued deletion keeps the reauth token so runDue can replay it. A server-confirmed
            // one has no further use for it.
            parked.put(removed.copy(queued = queued, reauthToken = reauthToken))
        } else {
            // The child is not on this device: track the deletion as server-only.
            serverOnly = (serverOnly.filterNot { it.childId == childId } +
                PendingDeletion(childId, childName, purgeAt))
        }
        publish()
        _ui.update {
            it?.copy(stage = DeleteChildStage.Scheduled, purgeAt = purgeAt, typed = "", error = null)
        }
    }

    /** Undoes a scheduled deletion. */
    suspend fun restore(childId: String) {
        val child = parked.all().firstOrNull { it.child.id == childId }
        // A queued deletion never reached the server, so restoring it is local only. Anything
        // else, including a child only the server knows about, needs the server.
        if (child == null || !child.queued) {
            val account = session()
            if (account == null) {
                note("Sign in with your email first")
                return
            }
            when (val result = api.restoreChild(account.token, childId)) {
                is ApiResult.Ok -> if (child != null) putBack(child)
                is ApiResult.Err -> when (result.status) {
                    // Nothing to restore on the server: clear the local entry.
                    404 -> if (child != null) putBack(child)
                    // Returns before the cleanup below, so a parked child stays parked until
                    // runDue settles it.
                    410 -> {
                        note("Too late to restore: the 72 hours have passed.")
                        return
                    }
                    else -> {
                        note(EmailLoginController.friendly(result))
                        return
                    }
                }
                ApiResult.Offline -> {
                    note("No internet connection. Connect to restore.")
                    return
                }
            }
        } else {
            // Never reached the server: only the local copy needs putting back.
            putBack(child)
            publish()
            return
        }
        // Reached only after the server restored the child or had nothing to restore.
        serverOnly = serverOnly.filterNot { it.childId == childId }
        publish()
    }

    /** Brings parked children in line with the server's pending deletions. */
    suspend fun refresh() {
        publish()
        val account = session() ?: return
        // Any non-Ok answer stops here, leaving parked children and server-only entries as they
        // were.
        val pendingNow = (api.pendingDeletions(account.token) as? ApiResult.Ok)?.value
            ?: return // Could not ask the server.

        // Another device may have purged or restored a child parked here.
        val all = parked.all()
        // Queued children never reached the server, so their absence from its list says nothing.
        // Only the others are checked.
        for (child in all.filterNot { it.queued }) {
            if (pendingNow.any { it.childId == child.child.id }) continue
            when ((api.deletionStatus(account.token, child.child.id) as? ApiResult.Ok)?.value) {
                DeletionStatus.Pending -> Unit
                DeletionStatus.Restored, DeletionStatus.None -> putBack(child)
                DeletionStatus.Purged -> dropForGood(child)
                null -> Unit // no answer; leave it parked
            }
        }

        val otherDevices = mutableListOf<PendingDeletion>()
        for (row in pendingNow) {
            val parkedAlready = all.any { it.child.id == row.childId }
            if (parkedAlready) continue
            // A deletion started elsewhere for a child still on this device is parked here with
            // the server's purge time. Children not on this device are tracked as server-only.
            val adopted = family.park(row.childId, row.purgeAt)
            if (adopted != null) {
                parked.put(adopted)
            } else {
                otherDevices += PendingDeletion(row.childId, row.childName.orEmpty(), row.purgeAt)
            }
        }
        // Replaced wholesale, so server-only entries the server no longer lists disappear.
        serverOnly = otherDevices
        publish()
    }

    /** Replays queued deletions and settles parked children whose purge time has come. */
    suspend fun runDue() {
        val account = session()
        for (child in parked.all()) {
            // With no session, queued replays are skipped this round and stay queued.
            if (child.queued) {
                // Replay the queued deletion; the purge time comes from the server.
                if (account == null) continue
                // Ok and 409 keep the child parked but replace the device-clock purge time with
                // the server's.
                when (val deleted = api.deleteChild(account.token, child.child.id, child.reauthToken.orEmpty())) {
                    is ApiResult.Ok -> parked.put(
                        child.copy(queued = false, reauthToken = null, purgeAt = deleted.value.purgeAt),
                    )
                    is ApiResult.Err ->
                        if (deleted.status == 409 && deleted.purgeAt != null) {
                            parked.put(child.copy(queued = false, reauthToken = null, purgeAt = deleted.purgeAt))
                        } else {
                            // The replay failed: put the child back and ask to confirm again.
                            putBack(child)
                            note(
                                "Deleting ${child.child.name} did not finish. Please confirm again.",
                            )
                        }
                    // Still offline: the child stays queued, and nextCheckAt makes it due again
                    // after RETRY_MS.
                    ApiResult.Offline -> Unit
                }
            } else if (child.purgeAt <= now()) {
                // Ask the server before settling the child.
                val status = account?.let { api.deletionStatus(it.token, child.child.id) }
                // No session gives a null status, which falls to the else branch like a failed
                // call.
                when (status) {
                    is ApiResult.Ok -> when (status.value) {
                        // Past the purge time, a server answer of Pending settles the child the
                        // same way as Purged: it is dropped here for good.
                        DeletionStatus.Purged, DeletionStatus.Pending -> dropForGood(child)
                        DeletionStatus.Restored, DeletionStatus.None -> putBack(child)
                    }
                    else ->
                        // No answer a full day past the purge time: drop the child.
                        if (now() >= child.purgeAt + ChildDeletionController.OFFLINE_DROP_AFTER_MS) dropForGood(child)
                }
            }
        }
        publish()
    }

    /**
     * When the next check is due, or null when nothing is parked. Queued and
     * overdue children are checked again after [RETRY_MS].
     */
    suspend fun nextCheckAt(): Long? {
        val all = parked.all()
        if (all.isEmpty()) return null
        val now = now()
        // Earliest due time over all parked children. One with a future purge time is due then,
        // and a queued or overdue one is due RETRY_MS from now. With now = 0, one child due at
        // 3,600,000 and one queued, the result is 900,000.
        return all.minOf { child ->
            if (!child.queued && child.purgeAt > now) child.purgeAt else now + ChildDeletionController.RETRY_MS
        }
    }

    private suspend fun putBack(child: ParkedChild) {
        family.unpark(child)
        parked.remove(child.child.id)
    }

    private suspend fun dropForGood(child: ParkedChild) {
        family.dropForGood(child)
        parked.remove(child.child.id)
    }

    private suspend fun publish() {
        val local = parked.all().map { PendingDeletion(it.child.id, it.child.name, it.purgeAt) }
        // Local entries win over server-only ones with the same child id, and the list is ordered
        // by soonest purge.
        _pending.value = (local +
            serverOnly.filterNot { deletion -> local.any { it.childId == deletion.childId } })
            .sortedBy { it.purgeAt }
        // Every publish reschedules, so any change to parked children moves the next scheduled
        // check.
        scheduler.schedule(nextCheckAt())
    }

    private fun fail(text: String) = _ui.update { it?.copy(error = text) }

    private fun note(text: String) {
        _notice.value = text
    }

    /**
     * 72 hours is 259,200,000 ms. RETRY_MS is 900,000 ms and OFFLINE_DROP_AFTER_MS is 86,400,000
     * ms.
     */
    companion object {
        /** How often queued or overdue children are checked again. */
        const val RETRY_MS: Long = 15 * 60_000L

        /** Grace period of 72 hours before a deletion becomes final. */
        const val GRACE_MS: Long = 72 * 60L * 60L * 1000L

        /** How long past the purge time an unreachable server is waited for before the child is dropped. */
        const val OFFLINE_DROP_AFTER_MS: Long = 24 * 60L * 60L * 1000L

        const val OFFLINE_VERIFY =
            "No internet connection. Deleting needs an email code, so connect and try again."
    }
}
