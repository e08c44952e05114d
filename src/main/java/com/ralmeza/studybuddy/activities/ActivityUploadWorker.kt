/*
 * Runs the pending activity upload as a background WorkManager job and asks for a retry when the
 * upload fails.
 */
package com.ralmeza.studybuddy.activities

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ActivityUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * A thrown exception counts the same as a false result, so either one leads to a retry instead
     * of a failure.
     */
    override suspend fun doWork(): Result =
        runCatching { ActivityRepo.uploadPending(applicationContext) }
            .getOrElse { false }
            .let { if (it) Result.success() else Result.retry() }

    companion object {
        const val NAME = "activities-upload"
    }
}
