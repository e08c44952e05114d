package com.ralmeza.studybuddy.reminders

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralmeza.studybuddy.R
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.kirti.BuddyNames
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Arms one AlarmManager alarm per planned reminder ([NotificationRules.arms]), cancels the ones no
 * longer planned, and posts the notification when [NotificationReceiver] fires. Each slot is
 * daily: firing re-arms its next occurrence. A tap opens the app on that child (C02), with the
 * reminder sheet (C29) pending.
 */
object NotificationScheduler {
    const val ACTION_FIRE = "com.ralmeza.studybuddy.NOTIFY_FIRE"
    const val CHANNEL_ID = "reminders"
    /** Slot id of a one-off test notification ([scheduleTest]); it is posted without the slot checks. */
    const val TEST_SLOT = "test"

    private const val LAUNCH_ACTIVITY = "com.ralmeza.studybuddy.MainActivity"
    private const val PREFS = "notification_scheduler"
    private const val KEY_ARMED = "armed"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The slots a child starts with. */
    fun defaultSlots(): List<NotificationSlot> = NotificationRules.DEFAULT_LIST

    /** [rearm] off the caller's thread; a failure only leaves a crumb. */
    fun rearmAsync(context: Context, reason: String) {
        val app = context.applicationContext
        scope.launch {
            runCatching { rearm(app, reason) }.onFailure { CrashLog.crumb("reminders", "rearm failed ($reason): $it") }
        }
    }

    /** Like [rearmAsync], a moment later, so a save made just before has reached the store. */
    fun rearmSoon(context: Context, reason: String) {
        val app = context.applicationContext
        scope.launch {
            delay(1500)
            runCatching { rearm(app, reason) }.onFailure { CrashLog.crumb("reminders", "rearm failed ($reason): $it") }
        }
    }

    /** Arms every planned reminder and cancels those armed before that are no longer planned. */
    suspend fun rearm(context: Context, reason: String) {
        val family = FamilyStore(context).state.first()
        val plan = NotificationRules.arms(family, ZonedDateTime.now(), { id ->
            BuddyNames.defaultFor(family.children.firstOrNull { it.id == id }?.mascot)
        })
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val before = prefs.getStringSet(KEY_ARMED, emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
        for (code in NotificationRules.stale(before, plan)) {
            alarms.cancel(firePending(context, code, Intent(context, NotificationReceiver::class.java).setAction(ACTION_FIRE)))
        }
        for (arm in plan) {
            val intent = fireIntent(context, arm.childId, arm.slotId, null)
            val subject = family.children.firstOrNull { it.id == arm.childId }
                ?.notifications?.firstOrNull { it.id == arm.slotId }?.subject
            intent.putExtra("subject", subject)
            setAlarm(alarms, arm.atMillis, firePending(context, arm.requestCode, intent))
        }
        prefs.edit().putStringSet(KEY_ARMED, plan.map { it.requestCode.toString() }.toSet()).apply()
        CrashLog.crumb("reminders", "rearm ($reason): ${plan.size} armed")
    }

    /** Arms a one-off notification [seconds] from now, for [childId] (or the first child). */
    fun scheduleTest(context: Context, seconds: Int, childId: String?, subject: String?) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val code = NotificationRules.requestCode(childId.orEmpty(), TEST_SLOT)
        val at = System.currentTimeMillis() + seconds.coerceAtLeast(0) * 1000L
        setAlarm(alarms, at, firePending(context, code, fireIntent(context, childId.orEmpty(), TEST_SLOT, subject)))
        CrashLog.crumb("reminders", "test notification in ${seconds}s")
    }

    /** An alarm went off: post it if it still applies, then arm the next occurrence. */
    suspend fun onFire(context: Context, childId: String, slotId: String, subject: String?) {
        val family = FamilyStore(context).state.first()
        if (slotId == TEST_SLOT) {
            val child = family.children.firstOrNull { it.id == childId } ?: family.children.firstOrNull()
            post(
                context, child?.id, NotificationRules.requestCode(childId, slotId),
                NotificationRules.title(subject ?: NotificationRules.DEFAULT_SUBJECT),
                NotificationRules.text(subject ?: NotificationRules.DEFAULT_SUBJECT,
                    BuddyNames.defaultFor(child?.mascot), child?.name.orEmpty()),
            )
            return
        }
        val slot = NotificationRules.shouldPost(family, childId, slotId, ZonedDateTime.now())
        if (slot != null) {
            val child = family.children.first { it.id == childId }
            post(
                context, childId, NotificationRules.requestCode(childId, slotId),
                NotificationRules.title(slot.subject),
                NotificationRules.text(slot.subject, BuddyNames.defaultFor(child.mascot), child.name),
            )
        }
        rearm(context, "fired")
    }

    private fun post(context: Context, childId: String?, id: Int, title: String, text: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // MainActivity's extras "open" and "openChild".
        val open = Intent().setClassName(context, LAUNCH_ACTIVITY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("open", "C29")
        if (childId != null) open.putExtra("openChild", childId)
        val tap = PendingIntent.getActivity(
            context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.mascot_mark)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Without the notification permission nothing is shown; the alarm chain goes on.
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            CrashLog.crumb("reminders", "notification not allowed")
        }
    }

    private fun fireIntent(context: Context, childId: String, slotId: String, subject: String?): Intent =
        Intent(context, NotificationReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra("childId", childId)
            .putExtra("slotId", slotId)
            .putExtra("subject", subject)

    private fun firePending(context: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun setAlarm(alarms: AlarmManager, atMillis: Long, pending: PendingIntent) {
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        }
    }
}
