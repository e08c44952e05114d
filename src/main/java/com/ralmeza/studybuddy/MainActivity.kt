package com.ralmeza.studybuddy

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import com.ralmeza.studybuddy.account.AccountGraph
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.debug.DebugGallery
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.reminders.NotificationLaunch
import com.ralmeza.studybuddy.reminders.NotificationRules
import com.ralmeza.studybuddy.reminders.NotificationScheduler
import com.ralmeza.studybuddy.reminders.NotificationSlot
import com.ralmeza.studybuddy.ui.StudyBuddyTheme
import com.ralmeza.studybuddy.wire.DeepLinks
import java.util.UUID
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    val app: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Developer extras: a backend endpoint (kept for later runs too), a forced crash,
        // always-listen for this run and test notifications.
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        intent?.getStringExtra(EXTRA_API_BASE)?.takeIf { debuggable }?.let {
            ApiBaseOverride.save(this, it)
            (application as StudyBuddyApplication).pointReporters()
        }
        intent?.getStringExtra(EXTRA_CRASH)?.let { forceCrash(it) }
        if (intent?.hasExtra(EXTRA_ALWAYS_LISTEN) == true) {
            KirtiServices.setAlwaysListen(intent.getBooleanExtra(EXTRA_ALWAYS_LISTEN, false))
        }
        debugNotifications(intent)
        enableEdgeToEdge()
        AccountGraph.start(this)
        // debug gallery: render a single screen chosen by name
        intent?.getStringExtra(EXTRA_SCREEN)?.let { name ->
            DebugGallery.content(name)?.let { content ->
                WindowInsetsControllerCompat(window, window.decorView).apply {
                    // The status bar stays hidden; a swipe shows it only briefly.
                    hide(WindowInsetsCompat.Type.statusBars())
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                setContent {
                    StudyBuddyTheme {
                        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            content()
                        }
                    }
                }
                // Returning here skips everything below, so a gallery launch handles no share or
                // deep link, arms no alarms and enqueues no upload.
                return
            }
        }
        // dark status-bar icons
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        handleShare(intent)
        // Only on a fresh start, so recreating the activity does not offer the same deep link
        // twice; onNewIntent offers each new intent without this check.
        if (savedInstanceState == null) DeepLinks.offer(intent)
        // play the jingle on a fresh launch when the setting is on
        if (savedInstanceState == null) playJingleIfOn()
        // cancel any previously enqueued "homework-reminders" work
        WorkManager.getInstance(this).cancelUniqueWork("homework-reminders")
        // re-arm the notification alarms on app start
        NotificationScheduler.rearmAsync(this, "app start")
        // enqueue the upload of queued activity data
        com.ralmeza.studybuddy.activities.ActivityRepo.enqueueUpload(this)
        showApp(intent)
    }

    /** Shows the app's screens, starting from the reminder tap that [intent] carries, if any. */
    private fun showApp(intent: Intent?) {
        // select the child named by the launching intent
        intent?.getStringExtra(EXTRA_OPEN_CHILD)?.let { NotificationLaunch.childId = it }
        // Only this exact value sets the flag; a missing or different value leaves it false.
        val openReminder = intent?.getStringExtra(EXTRA_OPEN) == "C29"
        setContent {
            StudyBuddyTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Keyed by the intent, so a new tap starts the screens over from its route.
                    key(intent) { StudyBuddyApp(app = app, openReminder = openReminder) }
                }
            }
        }
    }

    // Intentional test crash: "native" raises SIGABRT, any other value throws.
    private fun forceCrash(mode: String) {
        if (mode != "native") throw IllegalStateException("Forced test crash")
        android.os.Process.sendSignal(android.os.Process.myPid(), 6)
    }

    // Debug helper for local notifications. Extras:
    //  - notifyTestIn=<secs> [+ notifySubject=<name>] -> schedule a one-off test notification.
    //  - notifyAddAt=<time> [+ notifySubject=<name>] -> upsert a slot on the first child and re-arm alarms.
    private fun debugNotifications(intent: Intent?) {
        if (intent == null) return
        val subject = intent.getStringExtra("notifySubject")
        if (intent.hasExtra("notifyTestIn")) {
            // The extra is known to exist here, so the 60-second default applies only when its
            // value is not an int.
            NotificationScheduler.scheduleTest(this, intent.getIntExtra("notifyTestIn", 60), null, subject)
        }
        intent.getStringExtra("notifyAddAt")?.let { hhmm ->
            val slot = NotificationSlot(id = UUID.randomUUID().toString(), time = hhmm, subject = subject ?: "General")
            lifecycleScope.launch {
                val fs = FamilyStore(applicationContext)
                fs.update { s ->
                    val child = s.children.firstOrNull() ?: return@update s
                    // Only the first child gets the slot; all other children are copied through as
                    // they are.
                    s.copy(children = s.children.map { if (it.id == child.id) it.copy(notifications = NotificationRules.upsert(it.notifications, slot)) else it })
                }
                NotificationScheduler.rearm(applicationContext, "debug add")
            }
        }
    }

    /** Read the setting once and play the bundled jingle. Single-shot, on launch only. */
    private fun playJingleIfOn() {
        lifecycleScope.launch {
            // first() reads the stored setting once, so turning it on after launch plays nothing
            // until the next fresh start.
            val on = app.loadedState.filterNotNull().first().jingleOn
            if (!on) return@launch
            // create returns null when the player cannot be built; the jingle is then skipped
            // silently.
            val player = android.media.MediaPlayer.create(this@MainActivity, R.raw.jingle) ?: return@launch
            // Release on completion frees the player once the clip ends.
            player.setOnCompletionListener { it.release() }
            player.start()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
        DeepLinks.offer(intent)
        // A reminder tapped while the app runs opens its child, as on a cold start.
        if (intent.hasExtra(EXTRA_OPEN)) showApp(intent)
    }

    // Receive shared text or a shared file and hand it to the view model as a pending share.
    private fun handleShare(intent: Intent?) {
        // Only ACTION_SEND is handled; every other action leaves the pending share untouched.
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        if (intent.type == "text/plain") {
            // Missing text still yields a share, with an empty string.
            val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            app.pendingShare = PendingShare.Text(text)
        } else {
            // Any type other than text/plain is treated as a file; without a stream URI nothing is
            // set.
            val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (stream != null) app.pendingShare = PendingShare.File(stream.toString(), intent.type.orEmpty())
        }
    }

    companion object {
        const val EXTRA_SCREEN = "screen"
        const val EXTRA_VIRTUAL_MIC = "virtualMic"
        const val EXTRA_ALWAYS_LISTEN = "alwaysListen"
        const val EXTRA_OPEN = "open" // value "C29" opens the app with the reminder flag set
        const val EXTRA_OPEN_CHILD = "openChild" // id of the child to select
        const val EXTRA_CRASH = "crash" // intentional-crash test trigger ("native" or any other value)
        // test/dev overrides for the API base URL and the input soft gain
        const val EXTRA_API_BASE = "apiBase"
        const val EXTRA_SOFT_GAIN = "softGain"
    }

}
