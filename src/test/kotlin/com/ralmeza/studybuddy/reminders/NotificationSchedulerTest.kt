package com.ralmeza.studybuddy.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.Limits
import com.ralmeza.studybuddy.data.Pins
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationSchedulerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Idles the main looper until [done] holds; the receiver works on a background thread. */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun bootRearmsTheSlotWhoseAlarmPostsANotificationThatOpensTheChild() {
        val child = ChildProfile(
            id = "c1", name = "Asha", schoolClass = 2, pin = Pins.create("1234"), pinKind = "number",
            limits = Limits(quietStartHour = 0, quietEndHour = 0),
            notifications = listOf(NotificationSlot("s1", "16:00", "Maths")),
        )
        runBlocking { FamilyStore(app).update { FamilyState(children = listOf(child)) } }

        app.sendBroadcast(Intent(NotificationRules.REARM_ACTIONS.first()).setComponent(ComponentName(app, NotificationReceiver::class.java)))
        await { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals("c1", shadowOf(alarm.operation).savedIntent.getStringExtra("childId"))

        alarms.fireAlarm(alarm)
        await { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("Maths time", posted.extras.getString("android.title"))

        val tap = shadowOf(posted.contentIntent).savedIntent
        NotificationLaunch.childId = tap.getStringExtra("openChild")
        assertEquals("C29", tap.getStringExtra("open"))
        assertEquals("C02", NotificationLaunch.startFor(listOf("c1"), NotificationLaunch.take()))
        // Firing armed the next day's occurrence again.
        await { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
