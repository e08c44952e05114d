package com.ralmeza.studybuddy.nav

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.reminders.NotificationRules
import com.ralmeza.studybuddy.reminders.NotificationSlot
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.design.P15Schedule
import com.ralmeza.studybuddy.ui.design.hourLabel
import java.util.UUID

@Composable
fun P15Route(ctx: RouteCtx) {
    val selectedChild = ctx.managed ?: return MissingChild(ctx)
    // These states are seeded once from the child's stored settings; remember has no keys, so
    // later changes to ctx.managed do not reset them.
    var minutes by remember {
        mutableStateOf(SessionCap.effectiveMinutes(selectedChild.schoolClass, selectedChild.limits.sessionMinutes))
    }
    var notifications by remember { mutableStateOf(NotificationRules.sorted(selectedChild.notifications)) }
    // Null means the slot dialog adds a new slot instead of editing one.
    var editingSlot by remember { mutableStateOf<NotificationSlot?>(null) }
    var playBreak by remember { mutableStateOf(ctx.family.reminderPrefs.play) }
    var quietHours by remember { mutableStateOf(selectedChild.limits.quietStartHour to selectedChild.limits.quietEndHour) }
    var stretchEnabled by remember { mutableStateOf(selectedChild.limits.stretchEnabled) }
    var activeDialog by remember { mutableStateOf<String?>(null) }
    // Checked once on first composition; after that it changes only through the permission result.
    var notificationsAllowed by remember { mutableStateOf(ctx.context.notificationsAllowed()) }
    // Saves the edited limits, schedule and play-break preference for this child.
    val reminderAction = remember(ctx, selectedChild) {
        {
            // The lambda reads the state values when it runs, not when it was remembered, so it
            // saves the latest edits.
            ctx.persist(
                ctx.family.copy(
                    managed = ctx.family.managed.map {
                        // Only the selected child is rebuilt; every other managed child is kept
                        // unchanged.
                        if (it.id == selectedChild.id) {
                            it.copy(
                                limits = selectedChild.limits.copy(
                                    sessionMinutes = minutes,
                                    quietStartHour = quietHours.first,
                                    quietEndHour = quietHours.second,
                                    stretchEnabled = stretchEnabled,
                                ),
                                notifications = notifications,
                            )
                        } else {
                            it
                        }
                    },
                    reminderPrefs = ctx.family.reminderPrefs.copy(play = playBreak),
                ),
            )
        }
    }
    // The result callback saves whether or not the permission was granted, and a denial never
    // clears an already true flag.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsAllowed = notificationsAllowed || granted
        reminderAction()
    }
    // Asks for the notification permission first when reminders are scheduled but not yet allowed.
    val onNotificationsClick = remember(launcher, reminderAction) {
        {
            // The permission is requested only when at least one slot exists; with an empty
            // schedule the save runs straight away.
            if (notifications.isNotEmpty() && !notificationsAllowed) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                reminderAction()
            }
        }
    }
    P15Schedule(
        studentName = selectedChild.name,
        sessionMinutes = minutes,
        onCycleSession = { minutes = it },
        schedule = notifications,
        onAddSlot = {
            editingSlot = null
            activeDialog = "slot"
        },
        onEditSlot = {
            editingSlot = it
            activeDialog = "slot"
        },
        onDeleteSlot = { notifications = NotificationRules.remove(notifications, it.id) },
        quietStart = quietHours.first,
        quietEnd = quietHours.second,
        notificationsAllowed = notificationsAllowed,
        homeworkNotifications = ctx.family.reminderPrefs.homework,
        playBreakLabel = if (playBreak) "After homework · 20 minutes" else "Off",
        onPlayBreak = { activeDialog = "play" },
        quietHoursLabel = "${hourLabel(quietHours.first)} - ${hourLabel(quietHours.second)}",
        onQuietHours = { activeDialog = "quiet" },
        stretchEnabled = stretchEnabled,
        onStretchChange = { stretchEnabled = it },
        onSendNotifications = onNotificationsClick,
        onBack = { ctx.back() },
    )

    // A null activeDialog shows no dialog.
    when (activeDialog) {
        "slot" -> NotificationSlotDialog(
            initial = editingSlot,
            onSave = { time, subject ->
                val id = editingSlot?.id ?: UUID.randomUUID().toString()
                notifications = NotificationRules.upsert(
                    notifications,
                    NotificationSlot(id = id, time = time, subject = subject),
                )
            },
            onDismiss = { activeDialog = null },
        )
        "quiet" -> QuietDialog(
            initialStart = quietHours.first,
            initialEnd = quietHours.second,
            onSave = { start, end ->
                quietHours = start to end
            },
            onDismiss = { activeDialog = null },
        )
        "play" -> ChoiceDialog(
            title = "Play break",
            options = listOf(true to "After homework · 20 minutes", false to "Off"),
            selected = playBreak,
            onSelect = {
                playBreak = it
            },
            onDismiss = { activeDialog = null },
        )
    }
}
