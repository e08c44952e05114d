package com.ralmeza.studybuddy.kirti.voice

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ensures the on-device speech model exists.
 *
 * WorkManager runs the download only while a network is connected and
 * retries it with exponential backoff. [ensure] is idempotent so several
 * callers never get a second install in flight.
 */
class VoskModelWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher because install and warm are blocking file and network work.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Already installed, or installable from the bundled assets: nothing
        // to download.
        if (VoskModels.isReady(applicationContext) || VoskModels.installFromAssets(applicationContext)) {
            VoskModels.warm(applicationContext)
            // One trigger starts both offline engines.
            BuddyVoiceModelWorker.ensure(applicationContext)
            return@withContext Result.success()
        }
        try {
            VoskModels.install(applicationContext) { done, total ->
                setProgressAsync(workDataOf(KEY_DONE to done, KEY_TOTAL to total))
            }
            // install can return without a ready model while another install holds it; throwing
            // here turns that into a retry.
            check(VoskModels.isReady(applicationContext)) { "another install is still running" }
            VoskModels.warm(applicationContext)
            BuddyVoiceModelWorker.ensure(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.w("KirtiVosk", "install attempt $runAttemptCount failed: ${e.message}")
            // runAttemptCount starts at 0, so runs 0 to 9 retry and the run at count 10 fails for
            // good, giving 11 runs in all.
            if (runAttemptCount < MAX_ATTEMPTS) {
                // Puts the state back to queued while WorkManager waits out the backoff.
                VoskModels.markQueued()
                Result.retry()
            } else {
                // Exceptions without a message still record a reason.
                VoskModels.markFailed(e.message ?: "download failed")
                Result.failure()
            }
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 10
        const val KEY_DONE = "done"
        const val KEY_TOTAL = "total"
        const val UNIQUE = "kirti-voice-engine"

        /** Make sure the model is, or is becoming, available. Idempotent. */
        fun ensure(context: Context, force: Boolean = false) {
            val app = context.applicationContext
            // A ready model needs no work, so nothing is enqueued.
            if (VoskModels.isReady(app)) return
            try {
                // With exponential backoff from 30 s, retries wait about 30 s, 60 s, 120 s and so
                // on, within WorkManager's cap.
                val request = OneTimeWorkRequestBuilder<VoskModelWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
                // KEEP, so a running install is not cancelled and restarted.
                // REPLACE only when the caller forces it after a failed install.
                val policy = if (force && VoskModels.state.value is VoskModelState.Failed) {
                    ExistingWorkPolicy.REPLACE
                } else {
                    ExistingWorkPolicy.KEEP
                }
                WorkManager.getInstance(app).enqueueUniqueWork(UNIQUE, policy, request)
                VoskModels.markQueued()
            } catch (e: Throwable) {
                Log.w("KirtiVosk", "could not enqueue the voice engine install", e)
            }
        }
    }
}
