package com.ralmeza.studybuddy

import android.app.Application
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.config.ServiceConfig
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.data.ErrorReporter
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.voice.SupertonicEngine

class StudyBuddyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ApiBaseOverride.load(this)
        val config = serviceConfig()
        val version = runCatching {
            // A null versionName and a failed lookup both report version "0".
            packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
        }.getOrDefault("0")
        val device = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (Android ${android.os.Build.VERSION.RELEASE})"
        ErrorReporter.install(config.cloudSync.baseUrl, version, device)
        // Crash logging; then upload any reports queued from earlier runs.
        CrashLog.install(this, config.cloudSync.baseUrl, version, device)
        CrashLog.uploadPending()
        // Loaded before the native-crash check, so that check can override alwaysListen.
        KirtiServices.loadListenSetting(this)
        // Main-thread stall watchdog, started before the voice warm-up.
        CrashLog.startMainThreadWatchdog()
        // If the last run ended in a native crash, keep always-listening and
        // the Supertonic engine off for this run.
        if (CrashLog.lastRunNativeCrash(this)) {
            KirtiServices.alwaysListen = false
            CrashLog.crumb(
                "voice",
                "last run ended in a native crash: always-listening OFF for this run (0.2.3 mode)"
            )
            SupertonicEngine.disableForThisRun()
        }
        // Runs last so it sees any crash-driven voice overrides.
        KirtiServices.warmUp(this)
    }

    /**
     * Points the error reporter and the crash log at the endpoint of [serviceConfig] again, as
     * onCreate does; MainActivity calls this once it has saved an apiBase extra.
     */
    fun pointReporters() {
        val baseUrl = serviceConfig().cloudSync.baseUrl
        ErrorReporter.point(baseUrl)
        CrashLog.point(baseUrl)
    }

    // A missing or unparsable service_config falls back to DEFAULT rather than failing
    // startup.
    private fun serviceConfig() = runCatching {
        resources.openRawResource(R.raw.service_config)
            .bufferedReader()
            .use { ServiceConfig.parse(it.readText()) }
    }.getOrDefault(ServiceConfig.DEFAULT)

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only RUNNING_CRITICAL or COMPLETE is logged; UI_HIDDEN is below BACKGROUND, so it
        // releases nothing.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level == TRIM_MEMORY_COMPLETE
        ) CrashLog.lowMemory(level)
        // Release the voice engine under critical pressure or once backgrounded.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= TRIM_MEMORY_BACKGROUND
        ) SupertonicEngine.releaseNow()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // -1 marks this callback apart from real trim levels, which are all positive.
        CrashLog.lowMemory(-1)
        SupertonicEngine.releaseNow()
    }
}
