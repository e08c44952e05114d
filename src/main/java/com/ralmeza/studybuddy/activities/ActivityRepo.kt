package com.ralmeza.studybuddy.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiServices
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** One entry point for everything that touches the activity wall: local save, reconciliation
 *  with the server, images, and deletion.
 *
 *  Save is LOCAL-FIRST: the creation PNG is written to disk and the record is persisted before
 *  anything touches the network, and the upload itself runs as a WorkManager job. */
object ActivityRepo {

    /**
     * Built on first use; later changes to the base URL do not reach the cached instance.
     */
    @Volatile private var http: ActivitiesApi? = null

    /** When set, the repo uses this API directly instead of the HTTP one. Accessed via [api] so
     *  every repo method honours it. */
    @Volatile var apiOverride: ActivitiesApi? = null

    private val demo: FakeActivitiesApi by lazy { FakeActivitiesApi() }

    fun api(context: Context): ActivitiesApi = apiOverride ?: run {
        // Demo mode uses the in-memory fake.
        if (KirtiServices.demoMode) demo
        else http ?: HttpActivitiesApi(KirtiServices.baseUrl(context.applicationContext))
            .also { http = it }
    }

    fun dir(context: Context): File =
        File(context.filesDir, "activities").apply { mkdirs() }

    /** Encodes a drawing page to PNG, shrinking it until it fits the upload cap or the side is
     *  down to 320 px. */
    fun pngFor(bitmap: Bitmap, maxSide: Int = 1024): ByteArray {
        var side = maxSide
        while (true) {
            // Capped at 1 so a small page is never enlarged; it is only re-encoded at full size.
            val scale = minOf(1f, side.toFloat() / maxOf(bitmap.width, bitmap.height))
            val scaled = if (scale < 1f)
                // Each dimension is kept at least 1 px, because createScaledBitmap rejects a zero
                // width or height for very thin pages.
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            else bitmap
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            val bytes = out.toByteArray()
            // At 320 px the bytes are returned even if they are still over MAX_PNG_BYTES, so callers
            // may receive a PNG above the cap.
            if (bytes.size <= ActivityRules.MAX_PNG_BYTES || side <= 320) return bytes
            side = ActivityRules.nextSide(side)
        }
    }

    /**
     * Saves a child's creation locally and, if [ready], queues the upload. [png] is already
     * encoded; [data] the type-specific values. Returns the client record id.
     *
     * [ready] says whether the record may be uploaded right away. Defaults to **false**; a record
     * saved with `ready=false` is only made uploadable later by [finish].
     */
    suspend fun saveDrawing(
        context: Context,
        childId: String,
        png: ByteArray,
        title: String,
        data: Map<String, String>,
        ready: Boolean = false,
    ): String {
        val clientId = UUID.randomUUID().toString()
        val file = File(dir(context), ActivityRules.fileName(clientId))
        // The PNG is written before the record is stored, so a failed write throws before any
        // record exists.
        withContext(Dispatchers.IO) { file.writeBytes(png) }
        val record = ActivityRecord(
            clientId = clientId, childId = childId, type = ActivityTypes.DRAWING.id,
            title = title.ifBlank { "My drawing" },
            createdAt = Instant.now().toString(),
            localPath = file.absolutePath, data = data, ready = ready,
        )
        val ctx = context.applicationContext
        FamilyStore(ctx).update { it.copy(activities = ActivityRules.add(it.activities, record)) }
        if (ready) enqueueUpload(context)
        return clientId
    }

    /**
     * Flips an already-saved record to ready, attaching [extra] to its data, and queues the
     * upload.
     */
    suspend fun finish(
        context: Context,
        clientId: String,
        extra: Map<String, String>,
    ) {
        val ctx = context.applicationContext
        FamilyStore(ctx).update { s ->
            s.copy(activities = ActivityRules.update(s.activities, clientId) {
                // Keys in extra replace same-named keys already in data.
                it.copy(ready = true, data = it.data + extra)
            })
        }
        enqueueUpload(context)
    }

    /** Schedules a background upload that needs a network connection and backs off
     *  exponentially. Work is enqueued under one unique name with APPEND_OR_REPLACE. Any failure
     *  to enqueue (e.g. WorkManager not initialised) is ignored — the record is already on disk. */
    fun enqueueUpload(context: Context) {
        runCatching {
            val request = OneTimeWorkRequest.Builder(ActivityUploadWorker::class.java)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE chains this request after unfinished upload work, and starts a new
            // chain if the previous one failed or was cancelled.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "activities-upload", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }

    /**
     * Uploads every pending record. Transport, 5xx, 401 and 429 failures leave the record pending
     * and make this return false so the worker can retry; any other server refusal bumps the
     * record's refusal count. A record whose local file is missing is marked refused.
     */
    suspend fun uploadPending(context: Context, api: ActivitiesApi = api(context)): Boolean {
        val store = FamilyStore(context.applicationContext)
        val state = store.state.first()
        KirtiServices.ensureAuth(state.familyId)
        // Pending is taken from one snapshot, so records saved during this loop wait for the next
        // run.
        val pending = ActivityRules.pending(state.activities)
        var allSucceeded = true
        for (record in pending) {
            val file = record.localPath?.let { File(it) }
            if (file == null || !file.exists()) {
                // Nothing to send — the artwork is gone from the device, so mark it refused.
                store.update { st ->
                    st.copy(activities = ActivityRules.update(st.activities, record.clientId) {
                        it.copy(refused = ActivityRules.MAX_REFUSED)
                    })
                }
                continue
            }
            try {
                val png = withContext(Dispatchers.IO) {
                    Base64.getEncoder().encodeToString(file.readBytes())
                }
                val saved = api.create(
                    record.childId, record.type, record.clientId, record.title, png, record.data)
                // Works on the state handed to update, not on the snapshot read above, so edits
                // made during the upload are kept.
                store.update { st ->
                    st.copy(activities = ActivityRules.markUploaded(st.activities, record.clientId, saved))
                }
            } catch (e: KirtiApiException) {
                when {
                    // Offline / 5xx / 401 / 429 → leave pending so a later run retries.
                    e.code == 0 || e.code >= 500 || e.code == 401 || e.code == 429 -> allSucceeded = false
                    else -> store.update { st ->  // any other code counts as a server refusal
                        st.copy(activities = ActivityRules.update(st.activities, record.clientId) {
                            it.copy(refused = it.refused + 1)
                        })
                    }
                }
            }
        }
        // Refused and missing-file records do not make this false; only retryable failures do.
        return allSucceeded
    }

    /**
     * Merges the server's activities for [childId] into the wall and, if anything is still
     * unsent, queues the background upload. A failed list call leaves the cached wall untouched.
     */
    suspend fun refresh(context: Context, childId: String, api: ActivitiesApi = api(context)) {
        val store = FamilyStore(context.applicationContext)
        KirtiServices.ensureAuth(store.state.first().familyId)
        // A failed list call also skips the pending check below, so nothing is enqueued on that
        // path.
        val remote = try { api.list(childId) } catch (e: KirtiApiException) { return }
        store.update { it.copy(activities = ActivityRules.merge(it.activities, childId, remote)) }
        // State is read again so the pending check sees the merged list.
        if (ActivityRules.pending(store.state.first().activities).isNotEmpty()) enqueueUpload(context)
    }

    /** Downsamples a visual to ~[maxSide]px; prefers the on-device original, falls back to the
     *  remote image for a synced item reopened on a device without it. Returns null when
     *  unavailable. */
    suspend fun bitmap(context: Context, r: ActivityRecord, maxSide: Int = 1024): Bitmap? =
        withContext(Dispatchers.IO) {
            // If the stored path is absent or stale, the file is looked up under its
            // clientId-based name.
            val local = (r.localPath?.let { File(it) })?.takeIf { it.exists() }
                ?: File(dir(context), ActivityRules.fileName(r.clientId)).takeIf { it.exists() }
            val bytes = when {
                local != null -> local.readBytes()
                // A failed image fetch becomes null, so the method returns null.
                r.imageUrl != null -> runCatching { api(context).image(r.imageUrl) }.getOrNull()?.also {
                    // Cache it locally so a re-open works offline.
                    val f = File(dir(context), ActivityRules.fileName(r.clientId))
                    runCatching { f.writeBytes(it) }
                    FamilyStore(context.applicationContext).update { st ->
                        st.copy(activities = ActivityRules.update(st.activities, r.clientId) { rec ->
                            rec.copy(localPath = f.absolutePath)
                        })
                    }
                }
                else -> null
            } ?: return@withContext null
            decode(bytes, maxSide)
        }

    private fun decode(bytes: ByteArray, maxSide: Int): Bitmap? {
        val sample = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .let { b -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, b); b }
        var s = 1
        // Halves the decode while the halved longest side still reaches maxSide, so the result
        // never drops below maxSide unless the source was smaller. For a 4096 px side and maxSide
        // 1024, s goes 1, 2, 4 and the decode is 1024 px. Failed bounds report negative sizes,
        // which leaves s at 1.
        while (maxOf(sample.outWidth, sample.outHeight) / (s * 2) >= maxSide) s *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** Deletes locally and, if it ever reached the server, remotely too. */
    suspend fun delete(context: Context, r: ActivityRecord) {
        // A failed remote delete is ignored, and the local record and file are removed anyway.
        r.serverId?.let { runCatching { api(context).delete(r.childId, it) } }
        r.localPath?.let { runCatching { File(it).delete() } }
        FamilyStore(context.applicationContext).update {
            it.copy(activities = it.activities.filterNot { a -> a.clientId == r.clientId })
        }
    }
}
