package com.ralmeza.studybuddy.account

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The device-local purge backstop. When WorkManager wakes this worker it loads
 * the sessions and runs the on-device [ChildDeletionController] so the local
 * copy of any child whose deletion is due is purged.
 */
class ChildDeletionWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Sessions are loaded before the controller is built, since the purge runs against them.
     */
    override suspend fun doWork(): Result {
        AccountGraph.sessions(applicationContext).load()
        val controller = AccountGraph.deletionController(
            applicationContext,
            WorkDeletionScheduler(applicationContext, true),
        ) ?: return Result.success() // no controller: nothing to purge
        controller.runDue()
        // Reports success whenever runDue returns; an exception from it fails the work instead.
        return Result.success()
    }

    companion object {
        /** The unique-work name for child-deletion purge runs. */
        const val WORK_NAME = "child-deletions"
    }
}
