package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.data.ChildPinMigration
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.Pins
import com.ralmeza.studybuddy.wire.WireChildren
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Keeps a backup of this family in sync, as the state changes. While no
// family exists in the backup yet, this doubles as registration; after
// that, pushes any relevant data change up.
internal class FamilySyncCollector(
    private val viewModel: AppViewModel,
    private val registering: Ref.BooleanRef,
    private val syncedSignature: Ref.ObjectRef<String?>,
) : FlowCollector<FamilyState?> {
    override suspend fun emit(value: FamilyState?) {
        val state = value ?: return
        // Migrate legacy per-child PIN hashes, then push the migrated state.
        if (ChildPinMigration.needed(state.children)) {
            viewModel.store.update {
                it.copy(children =
                    ChildPinMigration.migrate(it.children) { pin -> Pins.create(pin) })
            }
            if (state.familyId.isNotBlank()) viewModel.backupNow()
            // Stops here so the steps below never see unmigrated children.
            return
        }
        // Without a bearer token, fall back to identifying by family id.
        if (state.familyId.isNotBlank() && AuthSession.bearer == null) {
            AuthSession.familyId = state.familyId
        }
        // No backup yet: once a parent PIN exists, register the family with
        // a first backup.
        if (state.familyId.isBlank() && state.parentPin != null && !registering.element) {
            // Set before the call so later emissions skip registration until the callback clears
            // the flag.
            registering.element = true
            viewModel.backupNow { registering.element = false }
        }
        val signature = WireChildren.backupSignature(state)
        // Held back while registering; matching signatures stop unchanged emissions from pushing
        // again.
        if (state.familyId.isNotBlank() && !registering.element && syncedSignature.element != signature) {
            // On first sight of a family without children, only seed the
            // signature; otherwise push, and forget the signature on failure.
            val dataForThisFamilyAlreadyExists = syncedSignature.element != null
            // Recorded before the push so emissions during it don't push twice; a failed push
            // clears it so the next emission retries.
            syncedSignature.element = signature
            if (dataForThisFamilyAlreadyExists || state.children.isNotEmpty()) {
                viewModel.backupNow { ok -> if (!ok) syncedSignature.element = null }
            }
        }
    }
}
