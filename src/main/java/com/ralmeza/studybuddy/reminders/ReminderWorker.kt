package com.ralmeza.studybuddy.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Background worker for homework reminders.
 *
 * Currently a no-op: every run reports success without doing any work.
 */
class ReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Reporting success means WorkManager counts each run as done and never retries it.
        return Result.success()
    }

    companion object {
        /**
         * Kept constant so every scheduling call targets the same named work.
         */
        const val WORK_NAME = "homework-reminders"
    }
}
