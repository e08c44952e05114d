/*
 * Applies child parking changes to the bridge's store, pushing right after each one, and deletes a
 * parked child's photo file off the main thread.
 */
package com.ralmeza.studybuddy.account

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StoreFamilyOps(
    private val context: Context,
    private val bridge: StoreFamilyBridge,
) : FamilyOps {

    override suspend fun park(childId: String, purgeAt: Long): ParkedChild? {
        // Set inside the update lambda; it stays null when ChildParking.park returns null, so
        // callers get null.
        var parked: ParkedChild? = null
        // Keep the state unchanged when the child can't be parked.
        bridge.store.update { s -> ChildParking.park(s, childId, purgeAt)?.also { parked = it.second }?.first ?: s }
        // Pushes even when nothing was parked.
        bridge.pushNow()
        return parked
    }

    override suspend fun unpark(p: ParkedChild) {
        bridge.store.update { s -> ChildParking.unpark(s, p) }
        bridge.pushNow()
    }

    override suspend fun pushNow(): Boolean = bridge.pushNow()

    override suspend fun dropForGood(p: ParkedChild) {
        withContext(Dispatchers.IO) {
            // Canonical paths resolve symlinks and '..', so the prefix check compares real
            // locations.
            val root = context.filesDir.canonicalPath
            // Only delete photo files that resolve inside the app's files directory.
            listOfNotNull(p.child.photoRef)
                .map { File(it) }
                .filter { it.canonicalPath.startsWith(root) }
                .forEach { it.delete() }
        }
    }
}
