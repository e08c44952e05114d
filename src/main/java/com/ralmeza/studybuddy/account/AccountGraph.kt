package com.ralmeza.studybuddy.account

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ralmeza.studybuddy.R
import com.ralmeza.studybuddy.config.CloudSyncSetting
import com.ralmeza.studybuddy.config.ServiceConfig
import com.ralmeza.studybuddy.data.CloudSync
import java.io.File

object AccountGraph {
    /**
     * Volatile so the double-checked read in [sessions] sees a fully built instance.
     */
    @Volatile private var sessionsRef: AccountSessions? = null

    /** The singleton session carrier — one per process. */
    fun sessions(context: Context): AccountSessions = sessionsRef ?: synchronized(this) {
        // Checked again under the lock so two racing callers never create two carriers.
        sessionsRef ?: AccountSessions.create(context).also { sessionsRef = it }
    }

    /** The account service link from the deployment's CloudSync config;
     *  defaults when the config can't be read. */
    fun cloudSync(context: Context): CloudSyncSetting = runCatching {
        // Any failure, whether a missing resource or a bad parse, falls to the default setting.
        context.resources.openRawResource(R.raw.service_config).bufferedReader().use { reader ->
            ServiceConfig.parse(reader.readText()).cloudSync
        }
    }.getOrDefault(CloudSyncSetting())

    /** Null when the service is not configured. */
    fun api(context: Context): AccountApi? = cloudSync(context)
        .takeIf(CloudSync::enabled)
        ?.let { HttpAccountApi(it.baseUrl!!) }

    /**
     * "0" when the version name is null or the package lookup throws.
     */
    private fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
    }.getOrDefault("0")

    fun familyBridge(context: Context): StoreFamilyBridge = StoreFamilyBridge(
        context.applicationContext, cloudSync(context), appVersion(context),
    )

    /** The deletion controller, or null when unconfigured.
     *  [scheduler] defaults to WorkManager. */
    fun deletionController(
        context: Context,
        scheduler: DeletionScheduler = WorkDeletionScheduler(context),
    ): ChildDeletionController? {
        // No deletion controller at all when the account service is unconfigured.
        val api = api(context) ?: return null
        // Application context, so the controller never holds an Activity.
        val app = context.applicationContext
        return ChildDeletionController(
            api = api,
            session = { sessions(app).current() },
            parked = FileParkedStore(File(app.filesDir, "account/parked-children.json")),
            family = StoreFamilyOps(app, familyBridge(app)),
            scheduler = scheduler,
        )
    }

    /** Load the account session and resume child deletions. */
    fun start(context: Context) {
        // Loading primes [AuthSession] before the deletion worker is queued.
        sessions(context).load()
        // KEEP leaves an already queued or running pass alone, so repeated starts never stack
        // workers.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "child-deletions",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(ChildDeletionWorker::class.java).build(),
        )
    }
}
