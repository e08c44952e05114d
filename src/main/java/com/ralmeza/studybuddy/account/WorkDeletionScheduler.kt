/*
 * Schedules or cancels ChildDeletionWorker in WorkManager as unique work named child-deletions,
 * timed for a given epoch-millisecond moment.
 */
package com.ralmeza.studybuddy.account

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class WorkDeletionScheduler(context: Context, private val append: Boolean = false) : DeletionScheduler {
    private val wm = WorkManager.getInstance(context.applicationContext)

    override fun schedule(at: Long?) {
        if (at == null) {
            // In append mode a null time leaves queued work in place.
            if (!append) wm.cancelUniqueWork("child-deletions")
            return
        }

        // Past times clamp to zero, so the worker runs at once; for example, at five seconds ago
        // gives a delay of 0.
        val delay = (at - System.currentTimeMillis()).coerceAtLeast(0L)
        val request = OneTimeWorkRequest.Builder(ChildDeletionWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        val policy = if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE
        wm.enqueueUniqueWork("child-deletions", policy, request)
    }
}
