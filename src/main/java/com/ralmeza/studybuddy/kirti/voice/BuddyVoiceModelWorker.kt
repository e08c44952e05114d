package com.ralmeza.studybuddy.kirti.voice

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the buddy voice model in the background.
 *
 * The work runs when the network is there and retries with backoff when it
 * is not.
 *
 * The actual install lives in [BuddyVoiceModel]; this only decides WHEN to
 * run it, never re-implements WHAT.
 */
class BuddyVoiceModelWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // An already active model ends the work as a success without touching the network, so
        // reruns after an install cost nothing.
        if (BuddyVoiceModel.isReady(ctx)) return@withContext Result.success()
        try {
            BuddyVoiceModel.install(ctx)
            // Success is reported only once the model says it is ready, even if install() returned
            // normally.
            if (BuddyVoiceModel.isReady(ctx)) Result.success()
            else Result.retry() // install() returned without activating
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so runs 0 to 9 retry after an exception and the
            // eleventh failing run marks the model failed and stops.
            if (runAttemptCount < 10) {
                // Back in QUEUED while we retry.
                BuddyVoiceModel.markQueued()
                Result.retry()
            } else {
                BuddyVoiceModel.markFailed(e.message ?: "download failed")
                Result.failure()
            }
        }
    }

    companion object {
        /**
         * Every enqueue uses this name, so KEEP can find a pending run and leave it alone.
         */
        const val UNIQUE = "buddy-voice-model"

        /**
         * Enqueue the download once. KEEP, not REPLACE: a second call while
         * one is pending must not restart the transfer.
         */
        fun ensure(context: Context) {
            val app = context.applicationContext
            // Devices that cannot run the model never enqueue anything.
            if (!BuddyVoiceModel.capable(app)) return
            if (BuddyVoiceModel.isReady(app)) return
            // Enqueue failures are logged, never thrown.
            runCatching {
                // Each attempt waits for a connected network, and Result.retry() backs off
                // exponentially starting at 30 s.
                val request = OneTimeWorkRequest.Builder(BuddyVoiceModelWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS,
                    )
                    .build()
                WorkManager.getInstance(app).enqueueUniqueWork(
                    UNIQUE, ExistingWorkPolicy.KEEP, request,
                )
                // The model is marked queued only after enqueueUniqueWork returned without
                // throwing.
                BuddyVoiceModel.markQueued()
            }.onFailure { Log.w("BuddyVoice", "could not enqueue the buddy voice download", it) }
        }
    }
}
