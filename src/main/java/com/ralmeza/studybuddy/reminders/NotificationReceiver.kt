package com.ralmeza.studybuddy.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Handles a fired reminder, or re-arms all reminders for any other action.
 *  Work runs off the main thread and the broadcast finishes asynchronously;
 *  errors are swallowed so a failing slot is simply skipped. */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The application context is kept because the coroutine outlives this onReceive call.
        val app = context.applicationContext
        // Keeps the broadcast open after onReceive returns, until the finish call below.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    "com.ralmeza.studybuddy.NOTIFY_FIRE" -> NotificationScheduler.onFire(
                        app,
                        intent.getStringExtra("childId").orEmpty(),
                        intent.getStringExtra("slotId").orEmpty(),
                        intent.getStringExtra("subject"),
                    )
                    else -> NotificationScheduler.rearm(app, intent.action ?: "system")
                }
            } catch (_: Throwable) { /* skip this occurrence instead of crashing */ }
            // Reached whether the work succeeded or threw, so the goAsync broadcast is always
            // released.
            pending.finish()
        }
    }
}
