package com.ralmeza.studybuddy

import android.app.Application
import android.content.pm.ApplicationInfo
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager

/** What the app's start-up does on a phone and Robolectric, its host here, leaves to each test. */
object TestHost {
    fun prepare(app: Application) {
        // Robolectric starts no content providers, so WorkManager's own start-up never runs here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // The view-model factory keeps the first test's Application in a static field: let it take this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Reduced motion: the buddy's endless animations would keep the screen from ever going idle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A debug build, as a developer runs it: MainActivity honours the apiBase extra only there.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }
}
